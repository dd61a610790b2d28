/*
 * Loads every .fxml file under the main resources on the JavaFX thread and asserts that each one
 * gets a controller and that each @FXML field of that controller, including inherited ones, is
 * non-null after loading.
 */
package com.telvozo;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import org.junit.jupiter.api.Test;

/**
 * Each view loads with its controller, and every @FXML field of the controller is injected.
 */
public class FxmlTest {

    @Test
    public void everyViewInjectsEveryField() throws Exception {
        // Platform.startup throws IllegalStateException when the toolkit is already running, for
        // example after another test class started it in the same JVM.
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException e) {
            // already started
        }
        Path resources = Paths.get("src/main/resources");
        List<Path> views;
        try (Stream<Path> files = Files.walk(resources)) {
            views = files.filter(p -> p.toString().endsWith(".fxml")).collect(Collectors.toList());
        }
        for (Path view : views) {
            // Turns the file path into a classpath resource name. Backslashes become slashes so
            // Windows paths work: src/main/resources/fxml/a.fxml gives /fxml/a.fxml.
            String name = "/" + resources.relativize(view).toString().replace('\\', '/');
            // FXMLLoader builds JavaFX nodes, so loading runs on the FX thread. Load errors come
            // back through onFx and fail the test.
            Object controller = TestApp.onFx(() -> {
                FXMLLoader loader = new FXMLLoader(getClass().getResource(name));
                loader.load();
                return loader.getController();
            });
            assertNotNull(controller, name);
            // Climbs the class hierarchy up to Object, so @FXML fields declared in superclasses
            // are checked too.
            for (Class<?> c = controller.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(FXML.class)) {
                        // Needed to read private fields, which is how @FXML fields are usually
                        // declared.
                        field.setAccessible(true);
                        assertNotNull(field.get(controller), name + " " + field.getName());
                    }
                }
            }
        }
    }
}
