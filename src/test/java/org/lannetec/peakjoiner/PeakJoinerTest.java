/*
 * Drives the PeakJoiner window end to end on the Swing event thread. Each test writes
 * tab-separated peak lists into a temporary folder and sets fields through reflection. It then
 * clicks the file button and drives its chooser from the test thread. Finally it reads the
 * ".joined.txt" file written beside each input and checks the info label. A fresh frame is built
 * before each test and disposed after it, so no setting carries over.
 */
package org.lannetec.peakjoiner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the real window as a user does: fields, button, file chooser.
 */
public class PeakJoinerTest {

    /**
     * Files are removed after each test, and the check for an empty root in
     * invalidSettingOpensNoChooser relies on the folder starting empty.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PeakJoiner frame;

    @Before
    public void openFrame() throws Exception {
        // The frame is built on the event thread, as Swing requires, and invokeAndWait keeps the
        // test from starting before it exists.
        EventQueue.invokeAndWait(() -> frame = new PeakJoiner());
    }

    @After
    public void closeFrame() throws Exception {
        EventQueue.invokeAndWait(() -> frame.dispose());
    }

    @Test
    public void joinsDefaultLayoutFilesChosenTogether() throws Exception {
        // 500.0009765625 is 500 plus 1/1024, so the weighted mean in the expected output is exact
        // in binary and can be compared as text.
        File first = write("first.txt", "No\tMass\tOk\tIntensity\tScan\tCharge\tInfo\n"
                + "1\t500.0\tY\t100\t10\t2\tfirst\n"
                + "1\t500.0009765625\tY\t300\t11\t2\tsecond\n"
                + "1\t500.00244140625\tY\t50\t12\t1\talone\n");
        File second = write("second.txt", "1\t700.0\tY\t10\t5\t3\tother\n");
        // Files chosen together are each joined into their own output file.
        choose(true, first, second);
        // (500.0 * 100 + 500.0009765625 * 300) / 400; the third peak is about 3 ppm above the second
        assertEquals("1\t500.000732421875\tY\t300\t10-11\t2\tsecond\n\n"
                + "1\t500.00244140625\tY\t50\t12-12\t1\talone\n\n", joined(first));
        assertEquals("1\t700.0\tY\t10\t5-5\t3\tother\n\n", joined(second));
        assertEquals("Finished. Any more?", label());
    }

    @Test
    public void writesSixColumnsInVrtochFormat() throws Exception {
        // The input has five columns. The output inserts a scan range in third place and has no
        // empty line after a group.
        File file = write("vrtoch.txt", "300.0\t40\t7\t1\tx y\n300.0\t20\t8\t1\tz\n");
        JCheckBox vrtoch = field("rosisVrtochChB");
        EventQueue.invokeAndWait(() -> vrtoch.setSelected(true));
        choose(true, file);
        // Equal masses give an unchanged 300.0, the larger intensity 40 is kept, and "x y" shows
        // that a space inside a column survives.
        assertEquals("300.0\t40\t7-8\t7\t1\tx y\n", joined(file));
    }

    @Test
    public void cancellingTheChooserWritesNothing() throws Exception {
        File file = write("peaks.txt", "1\t500.0\tY\t100\t10\t2\tfirst\n");
        choose(false, file);
        assertEquals("Set values and press button...", label());
        assertFalse(new File(file.getPath() + ".joined.txt").exists());
    }

    @Test
    public void maxMissingScansBoundsTheScanGap() throws Exception {
        // the base is the first of equal masses, scan 10, so both walks meet a one-scan gap
        File file = write("gap.txt", "1\t400.0\tY\t10\t10\t1\ta\n1\t400.0\tY\t20\t8\t1\tb\n"
                + "1\t400.0\tY\t30\t12\t1\tc\n");
        JTextField miss = field("missTF");
        EventQueue.invokeAndWait(() -> miss.setText("0"));
        choose(true, file);
        // With no scan allowed missing, neither 8 nor 12 is adjacent to 10, so each row stays
        // alone and in input order.
        assertEquals("1\t400.0\tY\t10\t10-10\t1\ta\n\n1\t400.0\tY\t20\t8-8\t1\tb\n\n"
                + "1\t400.0\tY\t30\t12-12\t1\tc\n\n", joined(file));
        EventQueue.invokeAndWait(() -> miss.setText("2"));
        // Running again on the same file rewrites the output rather than appending to it.
        choose(true, file);
        assertEquals("1\t400.0\tY\t30\t8-12\t1\tc\n\n", joined(file));
    }

    @Test
    public void invalidSettingOpensNoChooser() throws Exception {
        JTextField tol = field("tolTF");
        JButton button = field("fileBt");
        JFileChooser chooser = field("fileChooser");
        EventQueue.invokeAndWait(() -> tol.setText(""));
        // The click is queued, and the empty invokeAndWait that follows waits for it to run.
        EventQueue.invokeLater(button::doClick);
        EventQueue.invokeAndWait(() -> { });
        assertFalse(chooser.isShowing());
        assertEquals("Set values and press button...", label());
        // Nothing is written because the test itself created no files.
        assertEquals(0, folder.getRoot().list().length);
        InputVerifier verifier = tol.getInputVerifier();
        // Empty, non-numeric and negative tolerances are rejected, while zero is accepted.
        for (String text : new String[] {"", "abc", "-1"}) {
            tol.setText(text);
            assertFalse(text, verifier.verify(tol));
        }
        tol.setText("0");
        assertTrue(verifier.verify(tol));
    }

    /**
     * Clicks the button, selects the files in the chooser, approves or cancels it and waits for
     * the handler to end.
     */
    private void choose(boolean approve, File... files) throws Exception {
        JButton button = field("fileBt");
        JFileChooser chooser = field("fileChooser");
        // The chooser's dialog blocks doClick until it closes, so the click is queued and the test
        // thread polls for the dialog for up to ten seconds.
        EventQueue.invokeLater(button::doClick);
        long deadline = System.currentTimeMillis() + 10000;
        while (!chooser.isShowing()) {
            assertTrue("the file chooser did not open", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        // Approving or cancelling closes the dialog, which lets the blocked handler go on.
        EventQueue.invokeAndWait(() -> {
            chooser.setSelectedFiles(files);
            if (approve) {
                chooser.approveSelection();
            } else {
                chooser.cancelSelection();
            }
        });
        // This empty task waits behind events already queued, so the handler's output should be
        // written by the time choose returns.
        EventQueue.invokeAndWait(() -> { });
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        // Private fields are read by name, so renaming one fails here at run time with
        // NoSuchFieldException.
        Field field = PeakJoiner.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(frame);
    }

    private String label() throws Exception {
        return ((JLabel) field("infoLabel")).getText();
    }

    private File write(String name, String text) throws IOException {
        // newFile throws if the name already exists, so names must be unique within a test.
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(UTF_8));
        return file;
    }

    private String joined(File file) throws IOException {
        // The output path is the whole input path plus ".joined.txt", for example
        // "first.txt.joined.txt".
        return new String(Files.readAllBytes(new File(file.getPath() + ".joined.txt").toPath()), UTF_8);
    }
}
