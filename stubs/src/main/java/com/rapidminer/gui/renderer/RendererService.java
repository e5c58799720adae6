// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The renderers registered for each class of result objects.
 */
public class RendererService {

	private static final Map<Class<?>, List<AbstractRenderer>> RENDERERS = new LinkedHashMap<>();

	public static synchronized void registerRenderer(Class<?> objectClass, AbstractRenderer renderer) {
		RENDERERS.computeIfAbsent(objectClass, key -> new ArrayList<>()).add(renderer);
	}

	/** The renderers registered for the object's class or a supertype of it, in their order. */
	public static synchronized List<AbstractRenderer> getRenderers(Object object) {
		List<AbstractRenderer> renderers = new ArrayList<>();
		RENDERERS.forEach((objectClass, list) -> {
			if (objectClass.isInstance(object)) {
				renderers.addAll(list);
			}
		});
		return renderers;
	}
}
