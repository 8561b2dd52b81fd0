/*
 * Jackson XML binding for a deviceInfo document that keeps only its software and system elements
 * and ignores every other element.
 */
package com.brarilix.southbound.functionblocks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonRootName("deviceInfo")
public class DeviceInfoXml {
  
  @JacksonXmlProperty(localName = "software")
  private Software software;

  @JacksonXmlProperty(localName = "system")
  private SystemXml system;
}
