/*
 * Stand-in for the Windows shell's file-type descriptions. On Windows, Swing's file chooser reports
 * the shell's type names ("Text Document", "Log File"); elsewhere it reports none. This
 * look-and-feel (chosen with -Dswing.defaultlaf=host.windows.ShellTypeLookAndFeel) gives the file
 * chooser a file view that answers those names for .txt and .log files, as that host does.
 */
package host.windows;

import java.io.File;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.UIDefaults;
import javax.swing.filechooser.FileView;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalFileChooserUI;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class ShellTypeLookAndFeel extends MetalLookAndFeel
{
    public UIDefaults getDefaults()
    {
        UIDefaults defaults = super.getDefaults();
        defaults.put("FileChooserUI", ShellFileChooserUI.class.getName());
        defaults.put(ShellFileChooserUI.class.getName(), ShellFileChooserUI.class);
        return defaults;
    }

    public static class ShellFileChooserUI extends MetalFileChooserUI
    {
        private final FileView view = new BasicFileView()
        {
            public String getTypeDescription(File f)
            {
                String name = f.getName().toLowerCase();
                if (f.isFile() && name.endsWith(".txt"))
                {
                    return "Text Document";
                }
                if (f.isFile() && name.endsWith(".log"))
                {
                    return "Log File";
                }
                return super.getTypeDescription(f);
            }
        };

        public ShellFileChooserUI(JFileChooser chooser)
        {
            super(chooser);
        }

        public static ComponentUI createUI(JComponent c)
        {
            return new ShellFileChooserUI((JFileChooser) c);
        }

        public FileView getFileView(JFileChooser fc)
        {
            return view;
        }
    }
}
