// Stand-in for the IntelliJ Platform's XmlSerializer: public String and List<String> fields to and from <option> elements.
package com.intellij.configurationStore

import org.jdom.Element

object XmlSerializer {
  @JvmStatic fun serialize(bean: Any): Element {
    val element = Element(bean.javaClass.simpleName)
    // Only public fields holding a String or a List are written here, while the platform's
    // XmlSerializer also handles bean properties and other value types.
    for (field in bean.javaClass.fields) {
      val option = Element("option").setAttribute("name", field.name)
      when (val value = field.get(bean)) {
        is String -> option.setAttribute("value", value)
        is List<*> -> value.forEach { option.addContent(Element("option").setAttribute("value", it.toString())) }
        else -> continue
      }
      element.addContent(option)
    }
    return element
  }

  @JvmStatic fun <T> deserialize(element: Element, beanClass: Class<T>): T {
    val bean = beanClass.getDeclaredConstructor().newInstance()
    for (option in element.getChildren("option").filterIsInstance<Element>()) {
      val field = beanClass.getField(option.getAttributeValue("name"))
      field.set(bean, option.getAttributeValue("value") ?: option.getChildren("option").map { (it as Element).getAttributeValue("value") }.toMutableList())
    }
    return bean
  }
}
