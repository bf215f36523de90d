/*
 * Modal dialog whose OK and Cancel buttons run replaceable actions, each disposing the dialog
 * until okRunnable or cancelRunnable sets another one. Callers add their content first and then
 * call withButtons, which puts the button row at the bottom and makes OK respond to Enter.
 */
package eu.lanletix.editor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal dialog of the editor, with OK, Cancel and Reset buttons at its bottom once withButtons is
 * called. Reset stays hidden until a display shows it.
 */
public class DaccosimDialog extends JDialog {
    private final JButton okButton = new JButton("OK");
    private final JButton cancelButton = new JButton("Cancel");
    private final JButton resetButton = new JButton("Reset");
    /**
     * A runnable passed to okRunnable replaces this dispose, so the dialog stays open unless that
     * runnable closes it itself.
     */
    private Runnable okRunnable = this::dispose;
    private Runnable cancelRunnable = this::dispose;

    public DaccosimDialog(Window owner) {
        super(owner, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The lambda reads the field at click time, so a runnable set after construction still
        // takes effect.
        okButton.addActionListener(e -> okRunnable.run());
        cancelButton.addActionListener(e -> cancelRunnable.run());
        resetButton.setVisible(false);
    }

    public DaccosimDialog withButtons() {
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(resetButton);
        buttons.add(cancelButton);
        buttons.add(okButton);
        // A JDialog's content pane uses BorderLayout, so the content added without a constraint
        // fills the center and the buttons sit below it.
        add(buttons, BorderLayout.SOUTH);
        // Enter anywhere in the dialog fires OK.
        getRootPane().setDefaultButton(okButton);
        return this;
    }

    public void okRunnable(Runnable okRunnable) {
        this.okRunnable = okRunnable;
    }

    public void cancelRunnable(Runnable cancelRunnable) {
        this.cancelRunnable = cancelRunnable;
    }

    public JButton okButton() {
        return okButton;
    }

    public JButton cancelButton() {
        return cancelButton;
    }

    public JButton resetButton() {
        return resetButton;
    }
}
