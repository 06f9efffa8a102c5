/*
 * Checks class discovery in two ways. The component provider's class-path search must list the
 * concrete default control and representation components but not the abstract base. ClassFinder,
 * given a freshly written jar, must find only the subclass of Filter among the classes stored in
 * it.
 */
package de.milaro.core.base.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.filter.impl.AtomicFilter;
import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.core.gui.impl.DefaultControlComponent;
import de.milaro.core.gui.impl.DefaultRepresentationComponent;
import de.milaro.core.gui.informationprovider.ComponentFinderDeviceInformationProvider;
import de.milaro.core.gui.informationprovider.ComponentFinderDeviceInformationProvider.SearchType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassFinderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void componentSearchFindsProjectComponentOnClassPath() {
		// LabGUI's class-path search for control and representation components
		ComponentFinderDeviceInformationProvider provider = new ComponentFinderDeviceInformationProvider(SearchType.ClasspathSearch);
		List<Class<?>> control = Arrays.asList(provider.getControlComponentClasses());
		
		assertTrue(control.toString(), control.contains(DefaultControlComponent.class));
		assertFalse("abstract classes are left out", control.contains(AbstractControlComponent.class));
		assertTrue(Arrays.asList(provider.getRepresentationComponentClasses()).contains(DefaultRepresentationComponent.class));
	}
	
	@Test
	public void findsClassesInJar() throws Exception {
		// The jar lives in the rule's temporary folder, which JUnit deletes after the test.
		File jarFile = tmp.newFile("components.jar");
		
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile))) {
			for (Class<?> c : new Class<?>[] { AtomicFilter.class, Filter.class }) {
				// A class file is looked up by its resource path, for example
				// de/milaro/core/base/filter/Filter.class, so the same string also serves as the
				// jar entry name.
				String name = c.getName().replace('.', '/') + ".class";
				out.putNextEntry(new JarEntry(name));
				try (InputStream in = c.getClassLoader().getResourceAsStream(name)) {
					// Copies the compiled bytes of the class, as its own class loader finds them,
					// into the entry just opened.
					in.transferTo(out);
				}
			}
		}
		
		try (JarFile jar = new JarFile(jarFile)) {
			Class<?>[] found = ClassFinder.findSubclasses(Filter.class, jar, getClass().getClassLoader());
			
			// Filter itself is in the jar too, so this exact list comparison demands that the base
			// type is left out and that nothing else is found.
			assertTrue(Arrays.asList(found).equals(Arrays.asList(AtomicFilter.class)));
		}
	}
}
