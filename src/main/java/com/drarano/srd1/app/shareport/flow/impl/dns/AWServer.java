/*
 * Fetches the device's public outbound IP by posting a fixed SOAP request to a web service and
 * parsing the XML reply. getPublicIP builds and sends the request with a new DefaultHttpClient,
 * then hands the reply body to parseXmlFromString as text. A non-200 status or any caught
 * exception leaves that text null, so the result is null. The parser fills an AWSResponse with the
 * result, IP and country children of each funOutBoundIPQueryResponse element, but returns only the
 * IP. The factory, builder and dom fields are reassigned on every parse, so calls on one instance
 * share them.
 */
package com.drarano.srd1.app.shareport.flow.impl.dns;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AWServer implements IDNSrv {
	/**
	 * Holds the three text values read from the reply; only ip reaches callers of getPublicIP.
	 */
	public class AWSResponse {
		String result;
		String ip;
		String country;
		public String getResult() {
			return result;
		}
		public void setResult(String result) {
			this.result = result;
		}
		public String getIp() {
			return ip;
		}
		public void setIp(String ip) {
			this.ip = ip;
		}
		public String getCountry() {
			return country;
		}
		public void setCountry(String country) {
			this.country = country;
		}
		
	}
	@Override
	public String getPublicIP() {
		// Stays null unless the server answers 200, which makes parseXmlFromString return null at
		// once.
		String strReponse = null;
		try {
			HttpPost post = new HttpPost("http://ipservice.example/router/firmware/WebService.aspx");  

			String requestStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
					"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n" +
					"xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><funOutBoundIPQuery xmlns=\"http://ipservice.example/\"/></soap:Body></soap:Envelope>";
            StringEntity se = new StringEntity(requestStr, "UTF-8");     
            se.setContentType("text/xml");
            post.setHeader("Content-Type","text/xml; charset=utf-8");
            // SOAP 1.1 services pick the operation from the SOAPAction header, so this value must
            // name the same operation as the element in the body.
            post.setHeader("SOAPAction","http://ipservice.example/funOutBoundIPQuery");
            post.setEntity(se);  
 
            // A new client is created for each call, and the whole reply body is read into a
            // string before any parsing.
            HttpResponse httpRsp = new DefaultHttpClient().execute(post);
			int code = httpRsp.getStatusLine().getStatusCode(); 
			if(code == HttpStatus.SC_OK){
				strReponse = EntityUtils.toString(httpRsp.getEntity());
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.i("tag","UnsupportedEncodingException,msg="+e.getMessage().toString());

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.i("tag","ClientProtocolException,msg="+e.getMessage().toString());

		} catch (IOException e) {
			e.printStackTrace();
			Log.i("tag","IOException,msg="+e.getMessage());

		}
		// Also reached after every caught exception, with strReponse still null.
		return  parseXmlFromString(strReponse);
	}

	DocumentBuilderFactory factory;
	DocumentBuilder builder;
	Document dom;
	/**
	 * Returns the OutBoundIP text, or null when the input is null or the result element's text is
	 * not "ok" (case ignored). If parsing throws, the exception is logged and whatever IP was read
	 * before the failure is returned, which is null if no OutBoundIP element was reached.
	 */
	String parseXmlFromString(String strReponse)
	{
		if(strReponse == null)
			return null;

		AWSResponse response = new AWSResponse();

		try {
			factory = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations where the parser supports it
			try {
				// Refusing DOCTYPE stops entity declarations in the reply from being expanded.
				// Parsers without this feature throw ParserConfigurationException, which is
				// swallowed so parsing goes on without the restriction.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(strReponse.getBytes());
			builder = factory.newDocumentBuilder();
			dom = builder.parse(bais);
			Element root = dom.getDocumentElement();
			// Merges adjacent text nodes so that getFirstChild below returns each whole value
			// rather than a fragment.
			root.normalize();

			NodeList items = dom.getElementsByTagName("funOutBoundIPQueryResponse");
			for (int i = 0; i < items.getLength(); i++) {
				Node item = items.item(i);
				NodeList properties = ((Element) item).getChildNodes();
				for (int j = 0; j < properties.getLength(); j++) {
					Node property = properties.item(j);
					// Children are matched by name with case ignored, and whitespace text nodes
					// between elements fail every comparison. With several response elements,
					// later values overwrite earlier ones.
					String name = property.getNodeName();


					// A result other than "ok" returns null from inside the loop, so an IP that
					// was already read is discarded as well.
					if (name.equalsIgnoreCase("funOutBoundIPQueryResult")) {

						response.setResult(property.getFirstChild().getNodeValue());
						if(!response.getResult().equalsIgnoreCase("ok"))
						{
							return null;
						}
					} else if (name.equalsIgnoreCase("OutBoundIP")) {
						response.setIp(property.getFirstChild().getNodeValue());
					} else if (name.equalsIgnoreCase("Country")) {
						response.setCountry(property.getFirstChild().getNodeValue());
					}
				}
			}

		}catch(Exception e)
		{
			Log.i("tag",e.getMessage());
		}


		return response.getIp();
	}

}
