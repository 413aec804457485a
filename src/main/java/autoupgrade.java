/*
 * Swing window that gathers a host, user and password, lets the user walk down a tree of bundle
 * files through a combo box, and then runs the chosen bundle's commands on a background thread.
 * The constructor builds the form, overrides texts and defaults from an optional properties file,
 * loads the help page and fills the combo from the main bundle. Each Start press first re-reads
 * the selected bundle through checkForSwitchBundle, which replaces mainBFileHandler. Only when
 * that bundle lists no further switch bundles does a BundleMachine run its content, reporting
 * through AniCommand, which swaps the status page and toggles the Start button.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.AbstractDocument;

public class autoupgrade extends JFrame {
    /**
     * Handler for the bundle most recently loaded by checkForSwitchBundle; the Start button runs
     * this handler's content, so it must be refreshed before a run.
     */
    private BundleFileHandler   mainBFileHandler; 

    /**
     * Result callback handed to the BundleMachine: each state shows the HTML page of the same name
     * in jepAni and sets whether Start can be pressed.
     */
    private class AniCommand extends ResultCommand
    {
        @Override
        public void Abort() {
            setPanePage(jepAni, "Abort");
            jbStart.setEnabled(true);        
        }
        
        @Override
        public void Done()
        {
            setPanePage(jepAni, "Done");
            jbStart.setEnabled(true);
        }
        
        /**
         * Disables Start while a run is in progress so a second machine cannot be started until
         * Done or Abort re-enables it.
         */
        public void Run()
        {
            setPanePage(jepAni, "Run");
            jbStart.setEnabled(false);
        }
    };
      
    private void setPanePage(JEditorPane pane, String urlEnding)
    {
        try {
            URL url  = null;        
            String urlPath = "file:///" +  System.getProperty("user.dir") + "/" + urlEnding + ".html"; 
            try {
                url  = new URL(urlPath);
            } catch (Exception ignore) {
                System.err.println("Failed to open " + urlPath);
            }
            if (url != null) {
                pane.setEditable(false);
                // The shown document is replaced at once, so the pane ends on the last page asked for.
                ((AbstractDocument) pane.getDocument()).setAsynchronousLoadPriority(-1);
                pane.setPage(url);
            }
            else System.out.println("url is null");
        } catch (MalformedURLException e) {
            System.out.println("Malformed URL: " + e);
        } catch (IOException e) {
            System.out.println("IOException: " + e);
        }
    }

    
    /** Creates new form autoupgrade */
    public autoupgrade() {
        
        try
        {
            // A failure here is ignored and the default look and feel stays in use.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception e) {
        }
        
        initComponents ();
        
        // Set settings const from config file.
        Properties properties =new Properties();
        // Properties are applied after initComponents, so any key present replaces the text set
        // there and any missing key falls back to the second argument.
        try (FileInputStream in = new FileInputStream("autoupgrade.properties")) {
            properties.load(in);
        }
        catch (IOException ignore){
            System.err.println("Did not find the properties-file (autoupgrade.properties), using default-values instead.");
        }
        
        hostLabel.setText(properties.getProperty("LABEL_IP_Address","IP Address"));
        jtfHost.setText(properties.getProperty("TEXTBOX_IP_Address","10.0.48.94"));
        userLabel.setText(properties.getProperty("LABEL_User","User"));
        jtfUser.setText(properties.getProperty("TEXTBOX_User","config"));
        passwordLabel.setText(properties.getProperty("LABEL_Password","Password"));
        jpfPass.setText(properties.getProperty("TEXTBOX_Password",""));
        jbStart.setText(properties.getProperty("BUTTON_Start_Upgrade","Start Upgrade"));
        bundleFilesLabel.setText(properties.getProperty("LABEL_Version","Please choose version"));
        
        pack();
        setSize(650, 560);
        
        setPanePage(jepHelp, "index");
        jbStart.setEnabled(true);
        
        AniCommand AC = new AniCommand();
        // Shows the Done page and enables Start, giving the idle state before any run.
        AC.Done();
        
        // Null loads the main bundle and fills the combo with its switch bundles.
        checkForSwitchBundle(null);

    }

    // The bundlepath is a string which points to the bundlefile. Null is the main bundle.
    // ret: true if switch bundles were found and listed.
    private boolean checkForSwitchBundle(String bundlepath)
    {
        // Marker entry appended to a nested list so the user can return to the main bundle;
        // selecting it forces a null path below.
        String DEFAULT_BUNDLE="default bundle";
        	
        if ( jcBundleFiles.getSelectedItem() != null && jcBundleFiles.getSelectedItem().equals(DEFAULT_BUNDLE) )                             
        {
            // Default bundle place null in bundlepath.
            bundlepath = null;
        }
        
        // Replaced on every call, so the handler always reflects the last path checked, whether or
        // not it lists switch bundles.
        mainBFileHandler = new BundleFileHandler(bundlepath);
        // A bundle with no switch bundles is a leaf: returning false lets the caller run it, and
        // the combo is disabled so the leaf stays selected.
        if (mainBFileHandler.getNumSwitchBundles() <= 0) {
            jcBundleFiles.setEnabled(false);
            // If we try to access the mainbundle and the mainbundle does not exist, 
            if ( bundlepath == null ) {
                // We hide the gui-elements related to selecting a switchversion.
                jcBundleFiles.removeAllItems();
                jcBundleFiles.addItem(DEFAULT_BUNDLE);  
                jcBundleFiles.setVisible(false);                    
                bundleFilesLabel.setVisible(false);                 
            }
            return false;
        }
        
        jcBundleFiles.removeAllItems();        
        jcBundleFiles.setEnabled(true);
        for (int i = 0; i < mainBFileHandler.getNumSwitchBundles(); i++) {
            // Items are added in handler order with the ".bundle" suffix stripped, so combo index
            // i maps back to getSwitchBundle(i); e.g. "v2.bundle" is shown as "v2".
            jcBundleFiles.addItem( mainBFileHandler.getSwitchBundle(i).replaceFirst( "\\.bundle$", "" ) );
        }
       	// The marker is added after the real entries, keeping indexes 0..n-1 aligned with the
       	// handler's list.
       	if ( bundlepath != null )
       	{
       			// To go back to the mainbundle a Default bundle have to be added.
            jcBundleFiles.addItem(DEFAULT_BUNDLE);
        }
        
        return true;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jtfHost = new JTextField();
        hostLabel = new JLabel();
        userLabel = new JLabel();
        jtfUser = new JTextField();
        jpfPass = new JPasswordField();
        passwordLabel = new JLabel();
        jbStart = new JButton();
        jTextPane1 = new JTextPane();
        jScrollPane1 = new JScrollPane();
        jepHelp = new JEditorPane();
        jepAni = new JEditorPane();
        jcBundleFiles = new JComboBox<>();
        bundleFilesLabel = new JLabel();

        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setMinimumSize(new Dimension(740, 765));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        // Null layout: every component is placed by the absolute bounds set after it.
        getContentPane().setLayout(null);

        jtfHost.setText("10.0.48.94");
        getContentPane().add(jtfHost);
        jtfHost.setBounds(10, 30, 150, 20);

        hostLabel.setText("IP Adress");
        getContentPane().add(hostLabel);
        hostLabel.setBounds(10, 10, 150, 14);

        userLabel.setText("User");
        getContentPane().add(userLabel);
        userLabel.setBounds(10, 60, 70, 14);

        jtfUser.setText("config");
        getContentPane().add(jtfUser);
        jtfUser.setBounds(10, 80, 70, 20);

        getContentPane().add(jpfPass);
        jpfPass.setBounds(90, 80, 70, 20);

        passwordLabel.setText("Password");
        getContentPane().add(passwordLabel);
        passwordLabel.setBounds(90, 60, 70, 14);

        jbStart.setText("Start Upgrade");
        jbStart.setMargin(new Insets(2, 14, 0, 14));
        jbStart.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbStartActionPerformed(evt);
            }
        });

        getContentPane().add(jbStart);
        jbStart.setBounds(10, 110, 150, 21);

        jTextPane1.setEditable(false);
        getContentPane().add(jTextPane1);
        // Text pane passed to each BundleMachine when a run starts.
        jTextPane1.setBounds(430, 10, 290, 710);

        jScrollPane1.setViewportView(jepHelp);

        getContentPane().add(jScrollPane1);
        jScrollPane1.setBounds(10, 140, 410, 580);

        jepAni.setBackground(new Color(212, 208, 200));
        getContentPane().add(jepAni);
        jepAni.setBounds(180, 10, 160, 60);

        getContentPane().add(jcBundleFiles);
        jcBundleFiles.setBounds(180, 110, 160, 20);

        bundleFilesLabel.setText("Please choose version");
        getContentPane().add(bundleFilesLabel);
        bundleFilesLabel.setBounds(180, 90, 160, 14);

        pack();
    }//GEN-END:initComponents
    
    private void jbStartActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbStartActionPerformed
        // Example: the main bundle lists a.bundle and b.bundle; choosing "b" loads b. If b lists
        // its own switch bundles the combo is refilled with them plus the marker and nothing runs;
        // if not, b's content is run below.
        if ( jcBundleFiles.getSelectedIndex() != -1 )
        {
            // There is a switchversion selected and it exists.
            if ( checkForSwitchBundle(mainBFileHandler.getSwitchBundle(jcBundleFiles.getSelectedIndex())) )
            {
                return;
            }
        }
        
        BundleMachine BM = new BundleMachine(jTextPane1);
        
        AniCommand AC = new AniCommand();
        BM.ResultC = AC;
        AC.Run();
        
        // The run reads the bundle files from the base bundle path given by an empty name.
        BM.SourcePath = BundleFileHandler.getBundleFilePath("");
        // The password char array is turned into a String for the machine.
        BM.setHost(jtfHost.getText(), jtfUser.getText(), String.valueOf(jpfPass.getPassword()));
        // Each line of the current handler's content becomes one bundle command.
        BM.setBundleCommands(mainBFileHandler.getFileContent().split("\n"));
      
        Thread BMThread = new Thread(BM);
        // Running on a separate thread keeps the event thread free, so the window stays responsive
        // during the upgrade.
        BMThread.start();
    }//GEN-LAST:event_jbStartActionPerformed
    
    private void exitForm(WindowEvent evt) {//GEN-FIRST:event_exitForm
        // Ends the whole process, including any bundle thread still running.
        System.exit(0);
    }//GEN-LAST:event_exitForm
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        new autoupgrade().setVisible(true);
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel bundleFilesLabel;
    /**
     * Holds display names whose indexes match mainBFileHandler's switch bundle list, plus the
     * optional marker at the end.
     */
    private JComboBox<String> jcBundleFiles;
    /**
     * Small status pane that AniCommand fills with the Run, Done or Abort page.
     */
    private JEditorPane jepAni;
    private JEditorPane jepHelp;
    private JScrollPane jScrollPane1;
    private JTextPane jTextPane1;
    private JButton jbStart;
    private JPasswordField jpfPass;
    private JLabel passwordLabel;
    private JTextField jtfUser;
    private JLabel userLabel;
    private JTextField jtfHost;
    private JLabel hostLabel;
    // End of variables declaration//GEN-END:variables
    
}
