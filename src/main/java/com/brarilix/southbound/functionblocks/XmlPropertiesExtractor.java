/*
 * Pulls single text values out of an XML response body, each call parsing the whole body and
 * throwing JsonProcessingException when it cannot be mapped.
 */
package com.brarilix.southbound.functionblocks;

import com.fasterxml.jackson.core.JsonProcessingException;

public interface XmlPropertiesExtractor {

   String getErrorToken(String body) throws JsonProcessingException;

   String getErrorText(String body) throws JsonProcessingException;

   String getParam(String body) throws JsonProcessingException;

   String getSoftwareVersion(String body) throws JsonProcessingException;

   String getSystemName(String body) throws JsonProcessingException;
}
