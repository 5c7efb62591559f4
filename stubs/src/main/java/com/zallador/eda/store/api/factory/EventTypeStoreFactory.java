/*
 * Stand-in for the event type store of the event platform, which is not available here. The
 * store is a folder of XML Schema files: every top-level element declaration of a schema is an
 * event type in the schema's target namespace.
 */
package com.zallador.eda.store.api.factory;

import com.zallador.eda.store.api.EDAEventTypeID;
import com.zallador.eda.store.api.EDAEventTypeStore;
import com.zallador.eda.store.api.EDAEventTypeStoreException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Opens an event type store kept in a folder.
 */
public class EventTypeStoreFactory {

	/**
	 * @param location the store folder
	 * @return the store
	 * @throws EDAEventTypeStoreException when the location is null or no folder
	 */
	public static EDAEventTypeStore createEventTypeStore(String location) throws EDAEventTypeStoreException {
		if (location == null || !new File(location).isDirectory()) {
			throw new EDAEventTypeStoreException("Event type store folder not found: " + location);
		}
		Path folder = new File(location).toPath();
		return namespaceFilter -> {
			List<EDAEventTypeID> result = new ArrayList<>();
			for (Path schema : listSchemas(folder)) {
				for (EDAEventTypeID id : readEventTypes(schema)) {
					if (namespaceFilter == null || namespaceFilter.equals(id.getNamespace())) {
						result.add(id);
					}
				}
			}
			return result;
		};
	}

	private static List<Path> listSchemas(Path folder) throws EDAEventTypeStoreException {
		try (Stream<Path> files = Files.walk(folder)) {
			return files.filter(f -> f.toString().endsWith(".xsd")).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			throw new EDAEventTypeStoreException("Cannot read event type store " + folder, e);
		}
	}

	private static Collection<EDAEventTypeID> readEventTypes(Path schema) throws EDAEventTypeStoreException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Element root = builder.parse(schema.toFile()).getDocumentElement();
			String namespace = root.getAttribute("targetNamespace");
			List<EDAEventTypeID> ids = new ArrayList<>();
			for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element && XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(child.getNamespaceURI())
						&& "element".equals(child.getLocalName())) {
					ids.add(new EDAEventTypeID(namespace, ((Element) child).getAttribute("name")));
				}
			}
			return ids;
		} catch (Exception e) {
			throw new EDAEventTypeStoreException("Cannot read schema " + schema, e);
		}
	}
}
