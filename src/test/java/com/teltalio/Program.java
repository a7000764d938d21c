/*
 * Test helpers that start the program and route every UI read or action through fx, which runs the
 * code on the JavaFX thread and waits for the result. waitFor polls a condition every 100 ms for
 * up to 30 s and fails the test on timeout. Nodes are found by id or by button text, and click
 * fires a synthetic mouse event instead of moving a pointer. start must run before page, show,
 * text and any other helper that reads Main.appPrimaryStage.
 */
package com.teltalio;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the program as a user does (Main, its window, RmiClient) against a TestDeviceServer, and
 * drives its controls on the JavaFX thread.
 */
public class Program {

    /**
     * Set by start to the last server started, and shared by every helper and test in the JVM.
     */
    public static TestDeviceServer server;

    public static TestDeviceServer start() throws Exception {
        server = TestDeviceServer.start();
        startToolkit();
        // Main.start is posted without waiting, so start goes straight on to waitFor instead of
        // blocking while the window opens.
        later(() -> {
            try {
                new Main().start(new Stage());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Ready means the stage exists, the program has registered its callback with the server,
        // and the file table on tab 3 holds at least one row.
        waitFor("the window and its pages", () -> Main.appPrimaryStage != null && server.called("registerForCallback")
                && fx(() -> ((TableView<?>) page(3).lookup("#mFileListTableview")).getItems().size() > 0));
        return server;
    }

    public static void startToolkit() {
        try {
            // Platform.startup throws IllegalStateException if the toolkit is already running, and
            // the catch ignores that case.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // one toolkit per test JVM
        }
        // Keeps the toolkit running after the last window closes, so later tests in the same JVM
        // can still open windows.
        Platform.setImplicitExit(false);
    }

    public static Parent root() {
        return Main.appPrimaryStage.getScene().getRoot();
    }

    /**
     * The content of tab number index (1..7), as ControllerMain filled it.
     */
    public static Parent page(int index) {
        return (Parent) ((TabPane) root().lookup("#tabpane")).getTabs().get(index - 1).getContent();
    }

    public static <T> T fx(Callable<T> callable) {
        // On the JavaFX thread the callable runs directly, because posting it and waiting for it
        // would deadlock that thread.
        if (Platform.isFxApplicationThread()) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        try {
            // Any failure, including the 20 s timeout, becomes a RuntimeException that fails the
            // calling test.
            return task.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void fxRun(Runnable runnable) {
        fx(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Runs on the JavaFX thread without waiting, for actions that open a modal dialog.
     */
    public static void later(Runnable runnable) {
        Platform.runLater(runnable);
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // A 30 s deadline with a check every 100 ms means the condition runs about 300 times at
        // most.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to the failure below.
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Selects tab number tab (1..7), as a user's click does.
     */
    public static void show(int tab) {
        fxRun(() -> ((TabPane) root().lookup("#tabpane")).getSelectionModel().select(tab - 1));
    }

    /**
     * Becomes true once the observable (a table's list, a control's text) changes off the JavaFX
     * thread.
     */
    public static AtomicBoolean changedOffFxThread(Observable observable) {
        AtomicBoolean off = new AtomicBoolean();
        fxRun(() -> observable.addListener(o -> {
            if (o instanceof ObservableValue) {
                ((ObservableValue<?>) o).getValue();
            }
            if (!Platform.isFxApplicationThread()) {
                off.set(true);
            }
        }));
        return off;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(Parent parent, String id) {
        // Unchecked cast: a wrong T fails only where the caller uses the result, not here.
        return (T) parent.lookup("#" + id);
    }

    public static String text(Parent parent, String id) {
        return fx(() -> {
            Node node = parent.lookup("#" + id);
            // Labels and buttons are Labeled; any other node is cast to a text input, so an id
            // naming some other kind of node throws, and fx rethrows that as a RuntimeException.
            return node instanceof Labeled ? ((Labeled) node).getText()
                    : ((javafx.scene.control.TextInputControl) node).getText();
        });
    }

    public static Button button(Parent parent, String text) {
        // Returns the first button whose text matches exactly; if none matches, orElseThrow throws
        // NoSuchElementException, which fx passes on.
        return fx(() -> parent.lookupAll(".button").stream().map(node -> (Button) node)
                .filter(button -> text.equals(button.getText())).findFirst().orElseThrow());
    }

    public static void click(Node node, int count) {
        // Sends a primary-button click at 0,0 with the given click count, for example 2 for a
        // double-click, straight to the node's handlers.
        fxRun(() -> node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count,
                false, false, false, false, true, false, false, true, false, false, null)));
    }

    /**
     * Waits for the program's confirmation dialog and answers it with 确定 (yes) or 取消.
     */
    public static String answerDialog(boolean yes) {
        DialogPane[] pane = new DialogPane[1];
        waitFor("a dialog", () -> fx(() -> {
            // If several dialogs are showing, the last one in the window list is chosen.
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
                    pane[0] = (DialogPane) window.getScene().getRoot();
                }
            }
            return pane[0] != null;
        }));
        return fx(() -> {
            String header = pane[0].getHeaderText();
            for (ButtonType type : pane[0].getButtonTypes()) {
                // Fires every button whose text matches; if none matches, the dialog stays open
                // but its header is still returned.
                if (type.getText().equals(yes ? "确定" : "取消")) {
                    ((Button) pane[0].lookupButton(type)).fire();
                }
            }
            return header;
        });
    }
}
