/*
 * Jackson XML binding for a firmware-upload result page. It has one nested class for each level,
 * from html down to the text of errorToken, errorText and param/para. Each class has Lombok
 * accessors and ignores unknown elements.
 */
package com.brarilix.southbound.functionblocks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import lombok.Data;

/**
 * Maps a firmware-upload result page: html/body/uploadResult with errorToken, errorText and
 * param/para. Unknown elements are ignored.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonRootName("html")
public class HtmlElement {

  @JacksonXmlProperty(localName = "body")
  private Body body;

  @Data
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Body {

    @JacksonXmlProperty(localName = "uploadResult")
    private UploadResult uploadResult;
  }

  @Data
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class UploadResult {

    @JacksonXmlProperty(localName = "errorToken")
    private TextElement errorToken;

    @JacksonXmlProperty(localName = "errorText")
    private TextElement errorText;

    /**
     * param is bound as a single object holding one para.
     */
    @JacksonXmlProperty(localName = "param")
    private Param param;
  }

  @Data
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Param {

    @JacksonXmlProperty(localName = "para")
    private TextElement para;
  }

  /**
   * An element read for its text.
   */
  @Data
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class TextElement {

    /**
     * JacksonXmlText binds the element's character content to value. An element missing from the
     * page leaves its field null, and every level below it as well.
     */
    @JacksonXmlText
    private String value;
  }
}
