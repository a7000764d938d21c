/*
 * Starts the program through BootLoader against a TestDeviceServer and checks the startup dialog
 * and the main window that follows it. A listener on the window list records every dialog that
 * opens and watches its progress field. This lets the test check that exactly one progress dialog
 * appeared, that its text changed only on the JavaFX thread, and that no dialog remains once the
 * main window has its title.
 */
package com.teltalio;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import javafx.collections.ListChangeListener;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import static com.teltalio.Program.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Starting through BootLoader.
 */
class BootLoaderTest {

    @Test
    void progressDialogThenTitledMainWindow() throws Exception {
        Properties app = new Properties();
        app.load(new InputStreamReader(Main.class.getResourceAsStream("common/cfig/app.properties"), StandardCharsets.UTF_8));
        // The expected title joins a fixed prefix with Version and BuildData, read straight from
        // app.properties.
        String title = "安卓测试助手_" + app.getProperty("Version") + "_" + app.getProperty("BuildData");
        startToolkit();
        TestDeviceServer.start();
        // Thread-safe lists, because the JavaFX thread fills them while the test thread reads
        // them.
        List<String> headers = new CopyOnWriteArrayList<>();
        List<AtomicBoolean> progressOffFxThread = new CopyOnWriteArrayList<>();
        // The listener is in place before BootLoader starts, so no window opened during startup is
        // missed.
        fxRun(() -> Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                change.getAddedSubList().stream().map(w -> w.getScene().getRoot()).filter(DialogPane.class::isInstance)
                        .map(DialogPane.class::cast).forEach(pane -> {
                            headers.add(pane.getHeaderText());
                            // Assumes the progress text is the first child of a GridPane that
                            // forms the dialog's content; any other layout fails with a cast
                            // exception.
                            progressOffFxThread.add(changedOffFxThread(
                                    ((TextField) ((GridPane) pane.getContent()).getChildren().get(0)).textProperty()));
                        });
            }
        }));
        fxRun(() -> {
            try {
                new BootLoader().start(new Stage());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Waiting for the title, not just the stage, means startup has got as far as setting it.
        waitFor("the main window's title", () -> fx(() -> Main.appPrimaryStage != null
                && title.equals(Main.appPrimaryStage.getTitle())));
        assertEquals(List.of("正在启动..."), headers);
        // Only the first flag is read, because the assertion above has already shown there was
        // exactly one dialog.
        assertFalse(progressOffFxThread.get(0).get(), "progress shown off the JavaFX thread");
        assertFalse(fx(() -> Main.appPrimaryStage.getIcons().isEmpty()));
        assertFalse(fx(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane)));
    }
}
