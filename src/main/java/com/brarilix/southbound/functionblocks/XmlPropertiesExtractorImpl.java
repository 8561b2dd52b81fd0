/*
 * Parses XML bodies with one shared Jackson XmlMapper, then follows a fixed chain of getters down
 * to one string. Upload-result fields are read from an HtmlElement tree, and software version and
 * system name from a DeviceInfoXml tree. Every call parses the body again, and a missing element
 * along a chain surfaces as a NullPointerException.
 */
package com.brarilix.southbound.functionblocks;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class XmlPropertiesExtractorImpl implements XmlPropertiesExtractor {

   XmlMapper xmlMapper;

   public XmlPropertiesExtractorImpl() {
      JacksonXmlModule module = new JacksonXmlModule();
      // Lists bind to repeated elements directly, with no wrapping parent element expected.
      module.setDefaultUseWrapper(false);

      xmlMapper = new XmlMapper(module);
   }

   @Override
   public String getErrorToken(String body) throws JsonProcessingException {
      return xmlMapper.readValue(body, HtmlElement.class).getBody().getUploadResult().getErrorToken().getValue();
   }

   @Override
   public String getErrorText(String body) throws JsonProcessingException {
      return xmlMapper.readValue(body, HtmlElement.class).getBody().getUploadResult().getErrorText().getValue();
   }

   @Override
   public String getParam(String body) throws JsonProcessingException {
      return xmlMapper.readValue(body, HtmlElement.class).getBody().getUploadResult().getParam().getPara().getValue();
   }

   @Override
   public String getSoftwareVersion(String body) throws JsonProcessingException {
      return xmlMapper.readValue(body, DeviceInfoXml.class).getSoftware().getVersion().getDescription();
   }

   @Override
   public String getSystemName(String body) throws JsonProcessingException {
      // system name arrives as space-separated hex bytes
      String hexArrayString = xmlMapper.readValue(body, DeviceInfoXml.class).getSystem().getName();
      // Tokens come from splitting on single spaces, so "4a ff" gives the bytes 0x4a and (byte)
      // 0xff, which is -1; a double space yields an empty token, and any non-hex token throws
      // NumberFormatException.
      List<String> hexValues = Arrays.asList(hexArrayString.split(" "));
      byte[] byteArray = new byte[hexValues.size()];
      int i = 0;
      for (String hexValue : hexValues) {
         byteArray[i] = (byte) Integer.parseInt(hexValue, 16);
         i++;
      }
      // The bytes are decoded with the platform default charset.
      return new String(byteArray);
   }
}
