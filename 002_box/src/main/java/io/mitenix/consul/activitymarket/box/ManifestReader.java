/*
 * Turns the text of an activity.xml file into an Activity.Manifest by parsing it into a DOM and
 * reading named elements and attributes. of reads the root's fields, while endPoint, parameters
 * and response read the nested parts. Lookups use getElementsByTagName, which searches all
 * descendants in document order, not only direct children, and asList copies its NodeList into a
 * List for streaming.
 */
package io.mitenix.consul.activitymarket.box;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.activitymarket.box.schemas.Activity;
import io.mitenix.consul.activitymarket.box.schemas.Parameter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ManifestReader {
	public static Activity.Manifest of(String serialized) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A DOCTYPE declaration makes parsing throw a SAXException, which ends in the catch
			// below and returns null; entity references are not expanded.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			Document document = documentBuilder.parse(new ByteArrayInputStream(serialized.getBytes()));
			document.getDocumentElement().normalize();
			Element activity = document.getDocumentElement();
			// installToConfig is true only for a case-insensitive true and false when missing.
			// Top-level parameters are limited to direct children of the root, so parameters
			// blocks inside endpoints are not mixed in; the other lookups take the first match at
			// any depth.
			return new Activity.Manifest()
					.name(childOf(activity, "name"))
					.description(childOf(activity, "description"))
					.container(containerFrom(asList(activity.getElementsByTagName("container"))))
					.needInstallToConfig(Boolean.parseBoolean(childOf(activity, "installToConfig")))
					.dependantActivities(content(asList(activity.getElementsByTagName("dependantActivity"))))
					.parameters(parameters(asList(activity.getElementsByTagName("parameters")).stream().filter(n -> n.getParentNode() == activity).toList()))
					.service(service(asList(activity.getElementsByTagName("service"))));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// Only setup, parse and read failures are caught here; runtime errors from parameter
			// parsing escape this method.
			Logger.error(e);
			return null;
		}
	}

	private static Activity.Manifest.Container containerFrom(List<Node> containerList) {
		// Only the first container element is used.
		if (containerList.isEmpty()) return null;
		Element container = (Element) containerList.get(0);
		return new Activity.Manifest.Container().minVersion(childOf(container, "minVersion")).maxVersion(childOf(container, "maxVersion"));
	}

	private static List<String> content(List<Node> dependantActivities) {
		// The text is not trimmed here, unlike in childOf.
		return dependantActivities.stream().map(Node::getTextContent).toList();
	}

	/**
	 * Returns the trimmed text of the first matching descendant, or null when there is none.
	 */
	private static String childOf(Element parent, String child) {
		return asList(parent.getElementsByTagName(child)).stream().map(node -> node.getTextContent().trim()).findFirst().orElse(null);
	}

	private static Activity.Manifest.Service service(List<Node> nodes) {
		if (nodes.isEmpty()) return null;
		Element element = (Element) nodes.get(0);
		// Every endpoint element below the first service element becomes an Endpoint.
		return new Activity.Manifest.Service()
				.endpointList(asList(element.getElementsByTagName("endpoint")).stream().map(e -> endPoint((Element) e)).toList());
	}

	private static Activity.Manifest.Service.Endpoint endPoint(Element e) {
		return new Activity.Manifest.Service.Endpoint()
				.name(childOf(e, "name"))
				.label(childOf(e, "label"))
				.icon(childOf(e, "icon"))
				.description(childOf(e, "description"))
				.parameters(parameters(asList(e.getElementsByTagName("parameters"))))
				.response(response(asList(e.getElementsByTagName("response"))));
	}

	private static Activity.Manifest.Service.Endpoint.Response response(List<Node> children) {
		// children already holds only response elements, so this takes the first; its type and
		// description come from attributes, not child text.
		Node response = findNodeByName(children, "response").findFirst().orElse(null);
		if (response == null) return null;
		Map<String, String> attributes = asMap(response.getAttributes());
		return new Activity.Manifest.Service.Endpoint.Response()
				.type(attributes.get("type")).description(attributes.get("description"));
	}

	private static List<Parameter> parameters(List<Node> parameters) {
		if (parameters.isEmpty()) return Collections.emptyList();
		// Only the first parameters element is read, together with its parameter elements at any
		// depth.
		NodeList parameterList = ((Element) parameters.get(0)).getElementsByTagName("parameter");
		if (parameterList.getLength() == 0) return Collections.emptyList();
		return asList(parameterList).stream().map(p -> {
			Map<String, String> attrs = asMap(p.getAttributes());
			// columns is split on commas without trimming, so "a, b" yields "a" and " b".
			List<String> tsvColumns = attrs.containsKey("columns") ? Arrays.stream(attrs.get("columns").split(",")).toList() : List.of();
			// Each parameter needs a type attribute naming a Parameter.Type constant once
			// lower-cased, otherwise a NullPointerException or IllegalArgumentException escapes
			// of. required is true only for the exact value true. Without editable, all columns
			// are editable: columns="a,b" gives editable [a, b].
			return new Parameter()
					.name(p.getTextContent().trim())
					.description(attrs.get("description"))
					.isRequired("true".equals(attrs.get("required")))
					.type(Parameter.Type.valueOf(attrs.get("type").toLowerCase()))
					.tsvColumns(tsvColumns)
					.tsvEditableColumns(attrs.containsKey("editable") ? Arrays.stream(attrs.get("editable").split(",")).toList() : tsvColumns);
		}).toList();
	}

	private static Map<String, String> asMap(NamedNodeMap attributes) {
		// Attribute names are unique within an element, so toMap meets no duplicate keys.
		return IntStream.range(0, attributes.getLength()).mapToObj(i -> (Attr) attributes.item(i)).collect(Collectors.toMap(Attr::getName, Attr::getValue));
	}

	private static Stream<Node> findNodeByName(List<Node> nodes, String name) {
		// Names match regardless of case.
		return nodes.stream().filter(n -> n.getNodeName().equalsIgnoreCase(name));
	}

	private static List<Node> asList(NodeList childNodes) {
		return IntStream.range(0, childNodes.getLength()).mapToObj(childNodes::item).toList();
	}

}
