/*
 * Shows read-only text in a dialog, from a source whose runtime type decides how it is read: a
 * list of strings, a single string, an input stream, or otherwise a File. The static helper opens
 * the dialog from its FXML and passes the source and heading as constructor arguments. initialize
 * fills the text area, then scrolls it back to the top.
 */
package se.draletro.assembly64.fx;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.util.GuiUtils2;

public class ViewFileFromDiskController extends BaseGuiController {

    private static final Logger logger = LoggerFactory.getLogger(ViewFileFromDiskController.class);

    private static final String NEWLINE = System.getProperty("line.separator");// $NON-NLS-1$

    @FXML
    private TextArea systemlog;

    @FXML
    private Label heading;

    /**
     * Any object that is not a List, String or InputStream is cast to File; other types fail
     * there, and the exception is wrapped in a RuntimeException.
     */
    private Object pathOrFile;

    private String headingText;

    public ViewFileFromDiskController(Stage stage, Object pathOrFile, String headingText) {
        super(stage);
        this.pathOrFile = pathOrFile;
        this.headingText = headingText;
    }

    public static void viewViewFileFromDiskController(Object pathFileOrList, String header) {
        GuiUtils2.showDialog(
                DialogProperties.newBuilder("view-file-from-disk.fxml").constructorArgs(pathFileOrList, header).build());
    }

    @FXML
    public void initialize() {
        heading.setText(headingText);
        try {
            if (pathOrFile instanceof List) {
                List<String> messages = (List) pathOrFile;
                for (String msg : messages) {
                    // List entries end with "\n", while stream and file lines use the platform
                    // line separator.
                    systemlog.appendText(msg + "\n");
                }
            } else if (pathOrFile instanceof String) {
                // A plain string is appended unchanged, without a trailing newline.
                systemlog.appendText((String) pathOrFile);
            } else if (pathOrFile instanceof InputStream) {
                // Decodes with the platform default charset and reads to end of stream; the stream
                // is not closed here.
                InputStreamReader ior = new InputStreamReader((InputStream) pathOrFile);
                BufferedReader br = new BufferedReader(ior);
                String line = null;
                while ((line = br.readLine()) != null) {
                    systemlog.appendText(line + NEWLINE);
                }
            } else {
                // Loads the whole file into memory before appending.
                FileUtils.readLines((File) pathOrFile).forEach(item -> {
                    systemlog.appendText(item + NEWLINE);
                });

            }
            // Posted after the appends so the reset to the top comes after all text is in; the 50
            // ms sleep runs on the FX thread.
            Platform.runLater(() -> {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {

                }
                systemlog.setScrollTop(0d);
            });

        } catch (Exception e) {
            // Any read failure is logged and rethrown unchecked, so the dialog's initialisation
            // fails.
            logger.error("Unable to perform task", e);
            throw new RuntimeException(e);
        }

    }

}
