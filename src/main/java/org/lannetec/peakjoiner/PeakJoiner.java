/*
 * Desktop tool that merges repeated detections of the same mass across neighbouring scans in
 * peak-list text files. The button handler checks the two numeric fields, lets the user pick
 * files, and calls joinPeaksInFile for each. That method parses lines into Peak objects and sorts
 * them by mass. It then repeatedly takes the lightest remaining peak, groups it with peaks inside
 * a ppm window above it whose scans chain within the allowed gap, and replaces the group with one
 * intensity-weighted peak. The working lists are instance fields rebuilt per file, and
 * getHighIndex reads inputPeakList, so that list must be in mass order whenever it runs. Results
 * go to a file beside the input ending in .joined.txt, and progress is echoed to standard output.
 */
package org.lannetec.peakjoiner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A single window that holds the tolerance and gap fields, the format checkbox and the button, and
 * also does the file processing itself.
 */
public class PeakJoiner extends JFrame {

    /**
     * Peaks of the current file still waiting to be grouped; kept in mass order between rounds
     * because getHighIndex walks it from the start.
     */
    List<Peak> inputPeakList;
    /**
     * Averaged peaks of the current file, in the order the groups were formed, which is ascending
     * by each group's base mass.
     */
    List<Peak> outputPeakList;
    private JButton fileBt;
    private JFileChooser fileChooser;
    private JLabel infoLabel;
    private JLabel missLb;
    private JTextField missTF;
    private JCheckBox rosisVrtochChB;
    private JLabel rosisVrtochLb;
    private JLabel tolLb;
    private JTextField tolTF;

    /**
     * Creates new form PeakJoiner
     */
    public PeakJoiner() {
        initComponents();
        // Pressing Enter anywhere in the window triggers the file button.
        getRootPane().setDefaultButton(fileBt);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The chooser opens in the working directory, and with multi-selection on it returns every
        // chosen file at once.
        fileChooser = new javax.swing.JFileChooser(new File(System.getProperty("user.dir")));
        tolLb = new javax.swing.JLabel();
        missLb = new javax.swing.JLabel();
        tolTF = new javax.swing.JTextField();
        missTF = new javax.swing.JTextField();
        fileBt = new javax.swing.JButton();
        infoLabel = new javax.swing.JLabel();
        rosisVrtochChB = new javax.swing.JCheckBox();
        rosisVrtochLb = new javax.swing.JLabel();

        fileChooser.setDialogTitle("Files to convert");
        fileChooser.setMultiSelectionEnabled(true);

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Peak Joiner");
        setResizable(false);

        tolLb.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        tolLb.setText("Mass tolerance (ppm):");

        missLb.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        missLb.setText("Max missing scans:");

        tolTF.setText("2");
        // Both fields share this verifier, so each accepts only whole numbers of zero or more.
        tolTF.setInputVerifier(new NumberVerifier());

        missTF.setText("2");
        missTF.setInputVerifier(new NumberVerifier());

        fileBt.setText("File(s) to convert");
        fileBt.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fileBtActionPerformed(evt);
            }
        });

        infoLabel.setText("Set values and press button...");

        rosisVrtochLb.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        rosisVrtochLb.setText("Ada's vrtoch:");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(infoLabel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(fileBt))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(tolLb)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(tolTF, javax.swing.GroupLayout.PREFERRED_SIZE, 49, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(missLb)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(missTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(rosisVrtochLb, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(rosisVrtochChB)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );

        // The labels share one width and the two text fields share another, so the rows line up.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {missLb, rosisVrtochLb, tolLb});

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {missTF, tolTF});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(tolLb)
                    .addComponent(tolTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(missLb)
                    .addComponent(missTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fileBt)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(rosisVrtochChB)
                    .addComponent(rosisVrtochLb))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 22, Short.MAX_VALUE)
                .addComponent(infoLabel)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void fileBtActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fileBtActionPerformed
        // Invalid text stops the handler before the chooser opens and puts the prompt back.
        if (!tolTF.getInputVerifier().verify(tolTF) || !missTF.getInputVerifier().verify(missTF)) {
            infoLabel.setText("Set values and press button...");
            return;
        }
        infoLabel.setText("Working...");
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File[] filesToConvert = fileChooser.getSelectedFiles();
            // Files are processed one after another on the event thread. An I/O problem in one
            // file is printed to standard error, and the loop moves on to the next file.
            for (int i = 0; i < filesToConvert.length; i++) {
                joinPeaksInFile(filesToConvert[i], rosisVrtochChB.isSelected());
            }
            infoLabel.setText("Finished. Any more?");
        } else {
            infoLabel.setText("Set values and press button...");
        }
    }//GEN-LAST:event_fileBtActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        try {
            // Nimbus is used only if it is installed; if setting it throws, the exception is
            // logged and the default look and feel stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(PeakJoiner.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(PeakJoiner.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(PeakJoiner.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(PeakJoiner.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        // The window is built and shown on the event dispatch thread.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new PeakJoiner().setVisible(true);
            }
        });
    }

    private void joinPeaksInFile(File file, boolean vrtoch) { 
        // A fresh list for each file, so peaks from one file never join peaks from another.
        inputPeakList = new ArrayList<Peak>();
        // The button's handler has checked both fields with their verifiers before the chooser
        // opened, but the text is parsed again here for each file.
        int ppmTol = Integer.parseInt(tolTF.getText());
        int miss = Integer.parseInt(missTF.getText());
        BufferedReader in;
        try {
            in = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException ex) {
            System.err.println("File " + file.getName() + " not found.");
            return;
        }
        // Lines that makePeak rejects, such as headers or short lines, are skipped silently. A
        // read error abandons the file without writing output, and finally still closes the
        // reader.
        try {
            String line;
            while ((line = in.readLine()) != null) {
                Peak peak = Peak.makePeak(line, vrtoch);
                if (peak == null) {
                    continue;
                }
                inputPeakList.add(peak);
            }
        } catch (IOException ex) {
            System.err.println("Error reading file " + file.getName());
            return;            
        } finally {
            try {
                in.close();
            } catch (IOException ex) {
                System.err.println("Cannot close input file.");
            }
        }
        // Mass order puts the lowest remaining mass at index 0, and each round uses that peak as
        // its base.
        Collections.sort(inputPeakList, Peak.MASS_COMPARATOR);
        System.out.println("------------------\nPeaklist from "+file.getName()+" read ("+inputPeakList.size()+" records).");        
        outputPeakList = new ArrayList<Peak>();
        // lowIndex stays 0 because the base is always the first element, so the window only grows
        // upward.
        int lowIndex = 0, highIndex;
        while (!inputPeakList.isEmpty()) {
            Peak basePeak = inputPeakList.get(0);
            // The first window covers every peak from index 0 to the last one within ppmTol of the
            // base mass.
            highIndex = getHighIndex(basePeak.mass, ppmTol);
            List<Peak> tmpList1, tmpList2;
            // widen the mass window until the scan-reduced group no longer grows it
            while (true) {
                // subList is a view, so the scan sort inside reducePeakListByScans reorders this
                // range of inputPeakList itself.
                tmpList1 = inputPeakList.subList(lowIndex, highIndex+1);
                tmpList2 = reducePeakListByScans(tmpList1, basePeak, miss);
                Collections.sort(tmpList2, Peak.MASS_COMPARATOR);
                // tmpList2 always holds the base, since its own gap is 0 and miss is at least 0.
                // If the heaviest accepted peak's window reaches further, the range grows and the
                // group is recomputed; highIndex strictly rises and is bounded by the list size,
                // so the loop ends. Example: base 500.000 at 2 ppm gives 500.001; accepting
                // 500.0008 raises the limit to about 500.0018.
                if (highIndex < getHighIndex(tmpList2.get(tmpList2.size() -1).mass, ppmTol)) {
                    highIndex = getHighIndex(tmpList2.get(tmpList2.size() -1).mass, ppmTol);
                } else {
                    break;
                }
            } 
            outputPeakList.add(averagePeak(tmpList2));
            // removeAll matches by equals, which Peak does not override, so exactly the grouped
            // objects are removed even when two lines hold identical values.
            inputPeakList.removeAll(tmpList2);
            // A re-sort is needed because the subList scan sort left part of the list in scan
            // order, while getHighIndex needs mass order.
            Collections.sort(inputPeakList, Peak.MASS_COMPARATOR);
        }
        // An existing file with this name is overwritten.
        String outFileName = file.getAbsolutePath()+".joined.txt";
        BufferedWriter out;
        try {
            out = new BufferedWriter(new FileWriter(new File(outFileName)));
        } catch (IOException ex) {
            System.err.println("Error creating output file " + outFileName);
            return;
        }
        try {
            // With the checkbox on, each record has six tab-separated columns. Otherwise it has
            // seven, starting with a literal 1 and with Y in the third, and is followed by an
            // empty line.
            for (Peak peak : outputPeakList) {
                if (rosisVrtochChB.isSelected()) {
                    out.write(""+peak.mass+"\t"+peak.intensity+"\t"+peak.scanLimits+"\t"+peak.mostIntScan+"\t"+peak.charge+"\t"+peak.restInfo);
                } else {
                    out.write("1\t"+peak.mass+"\tY\t"+peak.intensity+"\t"+peak.scanLimits+"\t"+peak.charge+"\t"+peak.restInfo);
                    out.newLine();
                }
                out.newLine();            
            }
        } catch (IOException ex) {
            System.err.println("Error writing to output file " + outFileName);            
        }
        // The writer is closed even after a write error, which flushes whatever was buffered.
        try {
            out.close();
        } catch (IOException ex) {
            System.err.println("Cannot close output file.");
        }
    }

    /**
     * Returns the index of the last peak whose mass is at most mass plus tol ppm. It scans from
     * the start and stops at the first heavier peak, so the list must be in mass order up to that
     * point. Example: mass 1000 at tol 2 gives a limit of 1000.002. It returns -1 only if the
     * first peak is already heavier.
     */
    private int getHighIndex(double mass, int tol) {
        double highMass = mass + (mass/1000000 * tol);
        int i=0;
        for (; i<inputPeakList.size() && inputPeakList.get(i).mass <= highMass; i++);
        return i - 1;
    }


    /**
     * Walks outward from the base peak in scan order, down and then up, and accepts neighbours
     * while each step from the last accepted scan is at most miss. Example: with miss 2 and base
     * scan 10, scans 8 and 12 are accepted, but a gap from 10 to 13 stops the walk. With miss 0
     * only peaks in the base's own scan are accepted.
     */
    private List<Peak> reducePeakListByScans(List<Peak> tmpList1, Peak basePeak, int miss) {
        // A set, so the base peak, which both walks reach first, is added only once.
        Set<Peak> retVal = new HashSet<Peak>();
        Collections.sort(tmpList1, Peak.SCAN_COMPARATOR);
        // indexOf finds the base by identity; it is always in this range because it sits at index
        // 0 of inputPeakList.
        int baseIndex = tmpList1.indexOf(basePeak);
        int pointer = baseIndex;
        int lastAcceptedScan = basePeak.scan;
        // The gap is measured from the last accepted scan, not from the base, so with miss 2 a
        // chain of scans 10, 8, 6 is accepted in full.
        while (pointer >= 0 && lastAcceptedScan-tmpList1.get(pointer).scan <= miss) {
            retVal.add(tmpList1.get(pointer));
            lastAcceptedScan = tmpList1.get(pointer).scan;
            pointer --;            
        }
        pointer = baseIndex;
        lastAcceptedScan = basePeak.scan;
        while (pointer < tmpList1.size() && tmpList1.get(pointer).scan-lastAcceptedScan <= miss) {
            retVal.add(tmpList1.get(pointer));
            lastAcceptedScan = tmpList1.get(pointer).scan;            
            pointer ++;            
        }
        // The set's order is arbitrary, so the caller sorts the result by mass before reading its
        // last element.
        return new ArrayList<Peak>(retVal);
    }

    private Peak averagePeak(List<Peak> peakList) {
        System.out.println("Averaging:");
        // Sorting by scan fixes the order of the printed trace and of tie-breaking: with equal
        // intensities the earliest scan wins, because the test below is strictly greater.
        Collections.sort(peakList, Peak.SCAN_COMPARATOR);
        long sumInt = 0;
        double sumMass = 0;
        Peak mostIntPeak = null;
        for (Peak peak : peakList) {
            System.out.println("\t"+peak.mass+"\t"+peak.intensity+"\t"+peak.scan);
            sumInt += peak.intensity;
            // Mass is weighted by intensity. Example: 100.000 at intensity 1 and 100.002 at
            // intensity 3 give (100.000 + 300.006) / 4 = 100.0015.
            sumMass += peak.mass * peak.intensity;
            if (mostIntPeak == null || peak.intensity > mostIntPeak.intensity) {
                mostIntPeak = peak;
            }
        }
        // Only an empty list leaves this null, and the caller always passes at least the base
        // peak.
        if (mostIntPeak == null) {
            return null;
        }
        // Intensity, scan, charge and trailing text come from the most intense member; only the
        // mass is averaged.
        Peak retVal = new Peak(sumMass/sumInt, mostIntPeak.intensity, mostIntPeak.scan, mostIntPeak.charge, mostIntPeak.restInfo);
        // Records the group's first and last scan, for example 8-12.
        retVal.scanLimits = ""+Collections.min(peakList, Peak.SCAN_COMPARATOR).scan+"-"+Collections.max(peakList, Peak.SCAN_COMPARATOR).scan;
        retVal.mostIntScan = mostIntPeak.scan;
        System.out.println("Resulting in: " + retVal.mass + "\t" + retVal.intensity + "\t" + retVal.scanLimits);
        return retVal;
    }

    /**
     * One parsed line: mass, intensity, scan and charge, plus the unparsed rest of the line, which
     * is written to output unchanged. averagePeak fills mostIntScan and scanLimits for merged
     * peaks.
     */
    private static class Peak {

        double mass;
        long intensity;
        int scan;
        int charge;
        int mostIntScan;
        String restInfo;
        String scanLimits;

        public Peak(double mass, double intensity, int scan, int charge, String restInfo) {
            this.mass = mass;
            // Intensity is parsed as a double and truncated to a whole number here.
            this.intensity = (long) intensity;
            this.scan = scan;
            this.mostIntScan = scan;
            this.charge = charge;
            this.restInfo = restInfo;
            this.scanLimits = "No averaging";
        }

        @Override
        public String toString() {
            return "Peak{" + "mass=" + mass + ", intensity=" + intensity + ", scan=" + scan + ", charge=" + charge + ", restInfo=" + restInfo + ", scanLimits=" + scanLimits + '}';
        }

        static Peak makePeak(String line, boolean vrtoch) {
            // The split limit makes the last part keep the remainder of the line, spaces included,
            // so restInfo can hold any number of extra columns. Splitting is on single whitespace
            // characters, so two separators in a row give an empty field, which fails to parse and
            // rejects the line.
            int limit = vrtoch ? 5 : 7;
            String[] parts = line.split("\\s", limit);
            if (parts.length < limit) {
                return null;
            }
            try {
                // With the checkbox on, columns 0 to 3 are mass, intensity, scan and charge.
                // Otherwise they are columns 1, 3, 4 and 5, and columns 0 and 2 are dropped.
                return vrtoch ? new Peak(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), parts[4])
                        : new Peak(Double.parseDouble(parts[1]), Double.parseDouble(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[5]), parts[6]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        static final Comparator<Peak> MASS_COMPARATOR = new Comparator<Peak>() {
            @Override
            public int compare(Peak o, Peak o1) {
                // signum reduces the difference to -1, 0 or 1, so a fractional difference such as
                // 0.0004 is not cast to 0.
                return (int) Math.round(Math.signum(o.mass - o1.mass));
            }
        };
        static final Comparator<Peak> SCAN_COMPARATOR = new Comparator<Peak>() {
            @Override
            public int compare(Peak o, Peak o1) {
                return (int) Math.round(Math.signum(o.scan - o1.scan));
            }
        };
    }

    private class NumberVerifier extends InputVerifier {
        
        @Override
        public boolean verify(JComponent input) {
            try {
                // Empty text, non-numeric text and values beyond int range throw and count as
                // invalid; 0 is accepted.
                int number = Integer.parseInt(((JTextField) input).getText());
                if (number >= 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        
        @Override
        public boolean shouldYieldFocus(JComponent input) {
            // Focus cannot leave the field until its text passes verify.
            return verify(input);
        }
    }

}
