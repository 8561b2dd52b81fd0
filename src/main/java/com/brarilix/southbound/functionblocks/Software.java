package com.brarilix.southbound.functionblocks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import lombok.Data;

/**
 * Maps the software element of a deviceInfo document; only version/description is bound.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Software {

  @JacksonXmlProperty(localName = "version")
  private Version version;

  @Data
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Version {

    @JacksonXmlProperty(localName = "description")
    private String description;
  }
}
