/*
 * Shows the progress and outcome of exporting an FMU to a given file inside a DaccosimDialog. The
 * constructor shows a centred "Please wait..." label and hides the OK button. execute hands the
 * export to EditorUtils.doInBackground. On success the label becomes a link to the exported file's
 * folder; on failure an error label is added. In both cases the cancel button is then shown with
 * the text Close.
 */
package eu.lanletix.editor.views;

import eu.lanletix.editor.DaccosimDialog;
import eu.lanletix.editor.EditorUtils;
import eu.lanletix.editor.FmuExporter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class FmuExportationDisplay extends JPanel {

    private final DaccosimDialog dialog;
    private final File file;
    private JLabel link;

    public FmuExportationDisplay(DaccosimDialog dialog, File file) {
        this.dialog = dialog;
        this.file = file;
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Vertical glue above and below keeps the label centred vertically.
        this.add(Box.createVerticalGlue());
        this.add(link = new JLabel("Please wait...", SwingConstants.CENTER));
        link.setAlignmentX(Component.CENTER_ALIGNMENT);
        this.add(Box.createVerticalGlue());
        // Hiding OK leaves the cancel button, relabelled Close in execute, as the way out.
        dialog.okButton().setVisible(false);
    }

    public void execute() {
        EditorUtils.doInBackground(dialog, () -> {
            try {
                FmuExporter.exportFmu(file);
                updateLabel();
            } catch (Throwable e) {
                e.printStackTrace();
                add(errorLabel());
            }
            // This step sits outside the try, so it runs after both success and failure.
            dialog.cancelButton().setText("Close");
            dialog.cancelButton().setVisible(true);
        });
    }

    public void cancel() {
        dialog.dispose();
    }

    // Turns the label into a link that opens the folder containing the exported FMU
    private void updateLabel() {
        link.setText("FMU exported: " + file.getName());
        link.setCursor(new Cursor(Cursor.HAND_CURSOR));
        link.setForeground(Color.BLUE);
        link.setAlignmentX(Component.CENTER_ALIGNMENT);
        link.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // Opens the directory that contains the exported file. The dialog closes only
                    // if opening succeeds; on IOException it stays open.
                    Desktop.getDesktop().open(file.getParentFile());
                    dialog.dispose();
                } catch (IOException ignored) {
                }
            }
        });
    }

    private Component errorLabel() {
        // A new label is added below the wait label, and the link field now refers to it.
        link = new JLabel("Error building FMU. Check log for details.");
        link.setAlignmentX(Component.CENTER_ALIGNMENT);
        return link;
    }
}
