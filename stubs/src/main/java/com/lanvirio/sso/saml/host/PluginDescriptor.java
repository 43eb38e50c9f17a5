// Host runner (stand-in for the host products): reads a plug-in's atlassian-plugin.xml the way the host does, keeping
// only the module kinds that the runner serves.
package com.lanvirio.sso.saml.host;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginDescriptor {
    /** A module of the descriptor: its attributes, its url-patterns and its named child texts (views, results). */
    public static class Module {
        public final String kind;
        public final Map<String, String> attributes = new LinkedHashMap<>();
        public final List<String> urlPatterns = new ArrayList<>();
        public final Map<String, String> views = new LinkedHashMap<>();
        /** A web-resource's resources: name to location on the plug-in's classpath. */
        public final Map<String, String> resources = new LinkedHashMap<>();

        Module(String kind) {
            this.kind = kind;
        }

        public String get(String name) {
            return attributes.getOrDefault(name, "");
        }

        /** The module's weight, 100 when it has none. */
        int weight() {
            return Integer.parseInt(get("weight").isBlank() ? "100" : get("weight"));
        }
    }

    /** The plug-in's key, name and version, from the root element and its plugin-info. */
    public String key;
    public String name;
    public String version;
    public final List<Module> components = new ArrayList<>();
    public final List<Module> servlets = new ArrayList<>();
    public final List<Module> filters = new ArrayList<>();
    /** webwork1 actions and xwork (Struts) actions alike; an xwork action carries its package's namespace. */
    public final List<Module> actions = new ArrayList<>();
    public final List<String> i18n = new ArrayList<>();
    /** web-resource modules: the files the host puts on its pages of the module's context. */
    public final List<Module> webResources = new ArrayList<>();
    /** Every top-level module, whatever its kind (e.g. a host's authentication handlers, REST resources). */
    public final List<Module> modules = new ArrayList<>();

    public static PluginDescriptor read(ClassLoader loader) throws Exception {
        try (InputStream in = loader.getResourceAsStream("atlassian-plugin.xml")) {
            if (in == null) {
                throw new IllegalStateException("atlassian-plugin.xml is not on the classpath");
            }
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            PluginDescriptor descriptor = new PluginDescriptor();
            descriptor.key = root.getAttribute("key");
            descriptor.name = root.getAttribute("name");
            for (Element element : children(root)) {
                Module module = module(element);
                descriptor.modules.add(module);
                switch (element.getTagName()) {
                    case "component": descriptor.components.add(module); break;
                    case "servlet": descriptor.servlets.add(module); break;
                    case "servlet-filter": descriptor.filters.add(module); break;
                    case "web-resource": descriptor.webResources.add(module); break;
                    case "plugin-info": descriptor.version = module.get("version"); break;
                    case "resource":
                        if ("i18n".equals(element.getAttribute("type"))) {
                            descriptor.i18n.add(element.getAttribute("location"));
                        }
                        break;
                    case "webwork1":
                    case "xwork":
                        for (Element group : children(element)) {
                            for (Element action : children(group)) {
                                if ("action".equals(action.getTagName())) {
                                    Module found = module(action);
                                    found.attributes.put("namespace", group.getAttribute("namespace"));
                                    descriptor.actions.add(found);
                                }
                            }
                        }
                        break;
                    default:
                }
            }
            return descriptor;
        }
    }

    private static Module module(Element element) {
        Module module = new Module(element.getTagName());
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            Node attribute = element.getAttributes().item(i);
            module.attributes.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        for (Element child : children(element)) {
            String text = child.getTextContent().trim();
            switch (child.getTagName()) {
                case "url-pattern": module.urlPatterns.add(text); break;
                case "view":
                case "result": module.views.put(child.getAttribute("name"), text); break;
                case "resource": module.resources.put(child.getAttribute("name"), child.getAttribute("location")); break;
                default: module.attributes.putIfAbsent(child.getTagName(), text);
            }
        }
        return module;
    }

    private static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }
}
