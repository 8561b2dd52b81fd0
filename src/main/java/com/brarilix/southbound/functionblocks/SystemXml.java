package com.brarilix.southbound.functionblocks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import lombok.Data;

/**
 * Maps the system element of a deviceInfo document; the name is space-separated hex bytes.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemXml {

  @JacksonXmlProperty(localName = "name")
  private String name;
}
