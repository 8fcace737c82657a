/*
 * Lets the player pick a folder on the device's file systems and save a stored image there as a
 * .bmp file. open() stores the image and file name, then constructs the screen, and onEnter() runs
 * a loop in which each step() shows a menu, acts on the user's choice, and refreshes the entry
 * lists until finished is set. The static image and imageFileName fields carry the data into the
 * instance. currentPath, depth, entries and visibleEntries together track the position in the
 * folder tree.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileBrowser extends BaseScreen
{

    /**
     * Passed as the id list to the overwrite-confirmation menu in saveImage.
     */
    public static final int codes[] = {
        9, 10
    };
    public static Image image;
    public static String imageFileName;
    private String roots[];
    private String entries[];
    /**
     * Display labels built from entries; with all entries shown, index i here matches index i in
     * entries.
     */
    private String visibleEntries[];
    private boolean finished;
    /**
     * Zero means the list of roots is on screen, and each level below a root adds one.
     */
    private int depth;
    private String currentPath;
    public static boolean showFiles;

    public FileBrowser()
        throws Exception
    {
        show();
    }

    public final void onEnter()
        throws Exception
    {
        try
        {
            // Each catch clears busy before rethrowing, so a failed browse does not leave the flag
            // set.
            busy = true;
            reset();
            roots = listRoots();
            entries = roots;
            visibleEntries = filterEntries(entries, showFiles);
            // Repeats until a save finishes or the user backs out past the roots, with a 100 ms
            // pause between steps.
            do
            {
                step();
                refreshDisplay();
                FrameDelay.delay(100L);
            } while(!finished);
        }
        catch(SecurityException securityexception)
        {
            busy = false;
            throw securityexception;
        }
        catch(IOException ioexception)
        {
            busy = false;
            throw ioexception;
        }
        catch(Exception exception)
        {
            busy = false;
            throw exception;
        }
        Game.setBusy(this, true);
        busy = false;
    }

    public static void open(Image img, String name)
        throws Exception
    {
        image = img;
        image.getGraphics();
        // For example, a name of "shot" gives "shot.bmp".
        imageFileName = new StringBuffer().append(name).append(".bmp").toString();
        new FileBrowser();
    }

    private void reset()
        throws Exception
    {
        depth = 0;
        // This text is used as the title for the root level, and step() compares against it to
        // tell whether it is at the root.
        currentPath = TextUtil.getText(2, 11);
        showFiles = true;
        finished = false;
    }

    private static String[] listRoots()
    {
        Enumeration enumeration = FileSystemRegistry.listRoots();
        String names[] = new String[0];
        while(enumeration.hasMoreElements())
        {
            String root = (String)enumeration.nextElement();
            names = GameUtils.insertString(names, names.length, root);
        }
        return names;
    }

    // Lists only the sub-directories of the path; null if the path is not a directory.
    private String[] listDirectory(String path)
        throws Exception
    {
        // Mode 1 is Connector.READ, which is all that isDirectory and list need.
        FileConnection fileconnection = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(path).toString(), 1);
        try
        {
            if(fileconnection.isDirectory())
            {
                Enumeration enumeration = fileconnection.list();
                String names[] = new String[0];

                while(enumeration.hasMoreElements())
                {
                    String s1;
                    // File connection listings mark sub-directories with a trailing '/', so this
                    // keeps only those entries.
                    if(isDirectoryPath(s1 = (String)enumeration.nextElement()))
                        names = GameUtils.insertString(names, names.length, s1);
                }
                return names;
            }
            return null;
        }
        finally
        {
            fileconnection.close();
        }
    }

    private static boolean isDirectoryPath(String s)
        throws Exception
    {
        // Expects a non-empty string.
        if(s.charAt(s.length() - 1) == '/')
            return true;
        return false;
    }

    // Builds the display labels, each prefixed with a directory or file marker.
    private String[] filterEntries(String paths[], boolean flag)
        throws Exception
    {
        String labels[] = new String[paths.length];
        int count = 0;
        for(int j = 0; j < paths.length; j++)
        {
            String s;
            String s1;
            // The marker depends only on the trailing '/', which uppercasing leaves unchanged.
            s = isDirectoryPath(s1 = new StringBuffer().append("file:///").append(paths[j]).toString().toUpperCase()) ? "\254 " : "\275 ";
            if(flag || isDirectoryPath(s1))
            {
                labels[count] = TextUtil.format(new StringBuffer().append(s).append(paths[j]).toString());
                labels[count] = labels[count].toUpperCase();
                count++;
            }
        }

        // When files are hidden, labels has unused slots at the end, so the first count entries
        // are copied into an exact-size array.
        if(!flag)
        {
            if(count > 0)
            {
                String trimmed[] = new String[count];
                for(int k = 0; k < trimmed.length; k++)
                    trimmed[k] = labels[k].toUpperCase();

                return trimmed;
            } else
            {
                return new String[0];
            }
        } else
        {
            return labels;
        }
    }

    // Writes the image into the directory, asking first whether an existing file may be replaced.
    private void saveImage(String path, String fileName)
        throws Exception
    {
        String url = new StringBuffer().append("file:///").append(path).toString();
        FileConnection fileconnection = (FileConnection)Connector.open(new StringBuffer().append(url).append(fileName).toString());
        try
        {
            int choice = 0;
            if(fileconnection.exists())
            {
                // Only choice 0 replaces the file: it is deleted and then recreated below. Any
                // other choice ends browsing without writing anything.
                choice = OptionMenu.showMenuFromIds(new StringBuffer().append(fileName).append(" ").append(TextUtil.getText(2, 8)).toString(), 2, codes, 1, Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT, 1, 2, 0, false, 0, -1, 2);
                if(choice == 0)
                    fileconnection.delete();
                else
                {
                    finished = true;
                    Game.setBusy(this, true);
                }
            }
            if(choice == 0)
            {
                Game.setBusy(this, true);
                fileconnection.create();
                DataOutputStream dataoutputstream = fileconnection.openDataOutputStream();
                ImageEncoder.encode(image, dataoutputstream);
                dataoutputstream.close();
                finished = true;
            }
        }
        finally
        {
            fileconnection.close();
        }
    }

    /**
     * Drops the last path segment but keeps its trailing slash. For example, "C:/Pics/" becomes
     * "C:/" because the scan starts before the final '/'. For "C:/", the loop finds no earlier
     * '/', so the string comes back unchanged.
     */
    private static String parentPath(String s)
    {
        int i = s.length();
        for(int j = s.length() - 2; j > 0; j--)
        {
            if(s.charAt(j) != '/')
                continue;
            i = j + 1;
            break;
        }

        return s.substring(0, i);
    }

    private void step()
        throws Exception
    {
        // A result of -1 means go up one level, -3 means save here, and any other value means open
        // the entry at the selected index.
        byte selected = -1;
        int result = -1;
        if(visibleEntries.length == 0)
        {
            int choice;
            // When a directory is empty, choice 0 goes back and choices 1 and 2 save. Any other
            // choice also goes back, because result keeps its initial value of -1.
            if((choice = ScrollBox.showFullDialog(currentPath.toUpperCase(), TextUtil.getText(2, 12), 1, Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT, 1, 2, 1, true, 4, -1, 5)) == 0)
                result = -1;
            else
            if(choice == 2 || choice == 1)
                result = -3;
        } else
        if(depth >= 0)
        {
            OptionMenu optionmenu;
            // The root menu is built with different trailing arguments from the menus for deeper
            // levels.
            if(depth == 0)
                optionmenu = new OptionMenu(currentPath.toUpperCase(), visibleEntries, 1, Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT, 1, 2, 1, true, 0, 1, -1);
            else
                optionmenu = new OptionMenu(currentPath.toUpperCase(), visibleEntries, 1, Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT, 1, 2, 1, true, 4, 1, 5);
            optionmenu.show();
            selected = optionmenu.selectedIndex;
            result = optionmenu.exitCode;
        }
        if(result == -1)
        {
            currentPath = parentPath(currentPath);
            depth--;
            // Backing up from the root level ends browsing. Returning to the root level restores
            // the roots and the root title instead of keeping the parent path.
            if(depth < 0)
            {
                depth = 0;
                finished = true;
                Game.setBusy(this, true);
            } else
            if(depth == 0)
            {
                entries = roots;
                currentPath = TextUtil.getText(2, 11);
            } else
            {
                entries = listDirectory(currentPath);
            }
        } else
        if(result == -3)
        {
            // Root entries are file-system roots rather than folders, so saving there only shows a
            // notice.
            if(depth > 0)
            {
                saveImage(currentPath, imageFileName);
                // Re-reads the folder so that a newly written file appears if browsing continues.
                entries = listDirectory(currentPath);
            } else
            {
                ScrollBox.showFullDialog(null, TextUtil.getText(2, 6), 1, Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT, 1, 2, 1, true, -1, -1, 2);
            }
        } else
        {
            // At the root, the root name becomes the whole path. Deeper down it is appended, which
            // relies on each directory name ending in '/'.
            if(currentPath.equals(TextUtil.getText(2, 11)))
                currentPath = entries[selected];
            else
                currentPath = new StringBuffer().append(currentPath).append(entries[selected]).toString();
            // listDirectory returns null when the path is not a directory.
            entries = listDirectory(currentPath);
            depth++;
        }
        visibleEntries = filterEntries(entries, showFiles);
    }

    public final void onKey(int i)
    {
    }

    public final void onKeyRepeat(int i)
    {
    }

    public final void onPaint(Graphics graphics)
    {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight);
        // The wait image is drawn only on the paint that follows the flag being set, because the
        // flag is cleared right after.
        if(Game.waitFrame)
        {
            Game.waitBitmap.drawFrame(graphics, 0, MainCanvas.centerX, MainCanvas.centerY, -16777213, 0);
            Game.waitFrame = false;
        }
    }

}
