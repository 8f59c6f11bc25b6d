/*
 * Swing transfer handler for a file chooser that shows either a local or a remote file system,
 * handling drag and drop as well as cut, copy and paste of file lists. Exports wrap the selected
 * values of a list, table or chooser in a FileTransferable, whose extra flavors mark the list as
 * local or remote and, for the clipboard, as cut or copy. Imports read the standard Java file
 * list: when the files come from the other side they go to the TransferActor, otherwise the
 * chooser copies or moves them itself. A drag listener shared by every instance tracks the
 * shift/ctrl gesture, and each instance's drop listener turns it into a drop action kept in
 * mDropAction, which importData prefers over Swing's own action. Clipboard export and the end of a
 * MOVE use the chooser set by setTransferHandlerFor, and same-side imports are refused until it is
 * set.
 */
package calsalor.dnd;

import solrafen.frameworks.util.MiscUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.TransferHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remote.RemoteFile;
import remote.RemoteHost;

import calsalor.ScpFileChooser;

/**
 * {@code TransferHandler} is used by {@code ScpFileChooser}. It supports all
 * Drag'n'drop and copy'n'paste of files.
 */
public class ScpFileTransferHandler extends TransferHandler
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ScpFileTransferHandler.class);

    /**
     * True only when the JVM is started with calsalor.dnd.debug set to true; it enables the console
     * reports of drag and drop events and the Mac outline logging.
     */
    private static final boolean DEBUG = Boolean.getBoolean("calsalor.dnd.debug");

    /**
     * Set in the static block from the java.version property; when true, moves are not offered,
     * drop locations are not read reflectively, large table drags are refused and the gesture
     * never yields a user drag action.
     */
    private static final boolean IS_JAVA_5;

    /**
     * One listener for the whole class, registered with the default drag source in the static
     * block; its handler is null, so it tracks every drag from that source whichever component
     * started it. The drop listeners read its user drag action.
     */
    private static final ScpDragListener SHARED_DRAG_LISTENER = new ScpDragListener(null);

    /**
     * The remote and local list flavors tell which side exported a list, the cut and copy flavors
     * mark a clipboard export's action, and the is-remote flavor marks remote exports;
     * FileTransferable offers them next to the standard Java file list flavor.
     */
    private static final DataFlavor ASCP_REMOTE_FILE_LIST_FLAVOR;
    /**
     * Not among FileTransferable's specific flavors; a transferable that supports it counts as
     * coming from this JVM in the drop listener's decision.
     */
    private static final DataFlavor JVM_LOCAL_OBJECT_FLAVOR; // copy from one
                                                             // JVM to another.
    private static final DataFlavor ASCP_LOCAL_FILE_LIST_FLAVOR;
    private static final DataFlavor ASCP_CUT_TO_CLIPBOARD_FLAVOR;
    private static final DataFlavor ASCP_COPY_TO_CLIPBOARD_FLAVOR;
    private static final DataFlavor ASCP_IS_REMOTE_FLAVOR;

    /**
     * Bit flags ORed by getImportType: a flavor set with both a Java file list and a remote flavor
     * yields FILE_IMPORTABLE | REMOTE_IMPORTABLE = 3, and only 0 means nothing usable.
     */
    private static final int NOT_IMPORTABLE = 0;
    private static final int FILE_IMPORTABLE = 1;
    private static final int REMOTE_IMPORTABLE = 2;

    //
    // Static initialiser - for static constants.
    //
    static
    {
        // Only Java 5 version strings, such as 1.5.0, start with "1.5"; strings like "1.6.0" or
        // "17" give false.
        IS_JAVA_5 = System.getProperty("java.version").startsWith("1.5");

        // Registered once per class load, so the shared listener sees drags from every component
        // that uses the default drag source, including those of other handlers.
        DragSource.getDefaultDragSource().addDragSourceMotionListener(SHARED_DRAG_LISTENER);
        DragSource.getDefaultDragSource().addDragSourceListener(SHARED_DRAG_LISTENER);

        // The class parameter of each MIME type names what getSpecificData returns for it: a List
        // for the file list flavors and a Boolean for the marker flavors.
        ASCP_REMOTE_FILE_LIST_FLAVOR = new DataFlavor("application/x-java-remote-file-list;class=java.util.List", null);
        JVM_LOCAL_OBJECT_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref;class=java.lang.String", null);
        ASCP_LOCAL_FILE_LIST_FLAVOR = new DataFlavor("application/x-java-ascp-local-objectref;class=java.util.List", null);
        ASCP_CUT_TO_CLIPBOARD_FLAVOR = new DataFlavor("application/x-java-ascp-cut-to-clipboard;class=java.lang.Boolean",
                null);
        ASCP_COPY_TO_CLIPBOARD_FLAVOR = new DataFlavor("application/x-java-ascp-copy-to-clipboard;class=java.lang.Boolean",
                null);
        ASCP_IS_REMOTE_FLAVOR = new DataFlavor("application/x-java-ascp-is-remote;class=java.lang.Boolean", null);
    }

    // --------------------------------------------------------------------------

    //
    // Return true if the given flavor is a remote file list type.
    //
    public static boolean isFlavorRemoteFileListType(final DataFlavor pDataFlavor)
    {
        // Matches only the exact remote list flavor, not the is-remote marker; getImportType
        // checks both.
        return ASCP_REMOTE_FILE_LIST_FLAVOR.equals(pDataFlavor);
    }

    // --------------------------------------------------------------------------

    //
    // Get whether the given data flavor represents the 'remote' type.
    //
    public static boolean isFlavorAscpRemote(final DataFlavor pDataFlavor)
    {
        return ASCP_IS_REMOTE_FLAVOR.equals(pDataFlavor);
    }

    // --------------------------------------------------------------------------

    //
    // Return true if the drag started from our local JVM.
    //
    private static boolean isLocalJvm(final Transferable pTransferable)
    {
        return pTransferable.isDataFlavorSupported(JVM_LOCAL_OBJECT_FLAVOR);
    }

    // --------------------------------------------------------------------------

    private static boolean isAscpRemote(final Transferable pTransferable)
    {
        // True when the data was exported by a remote browser's FileTransferable, which offers the
        // remote list flavor.
        return pTransferable.isDataFlavorSupported(ASCP_REMOTE_FILE_LIST_FLAVOR);
    }

    // --------------------------------------------------------------------------

    private static boolean isAscpLocal(final Transferable pTransferable)
    {
        // True when the data was exported by a local browser's FileTransferable.
        return pTransferable.isDataFlavorSupported(ASCP_LOCAL_FILE_LIST_FLAVOR);
    }

    // --------------------------------------------------------------------------

    private static boolean isAscpCutToClipboard(final Transferable pTransferable)
    {
        // Present only on clipboard cuts; importData then turns the paste into a MOVE.
        return pTransferable.isDataFlavorSupported(ASCP_CUT_TO_CLIPBOARD_FLAVOR);
    }

    // --------------------------------------------------------------------------

    private static boolean isAscpCopyToClipboard(final Transferable pTransferable)
    {
        return pTransferable.isDataFlavorSupported(ASCP_COPY_TO_CLIPBOARD_FLAVOR);
    }

    // --------------------------------------------------------------------------

    private static String toActionString(final int pAction)
    {
        // Only single constants and COPY_OR_MOVE get a name; any other mix, such as COPY together
        // with LINK, gives UNKNOWN_ACTION. Used only for log and console text.
        if (pAction == DnDConstants.ACTION_NONE)
            return "NONE";
        else if (pAction == DnDConstants.ACTION_MOVE)
            return "MOVE";
        else if (pAction == DnDConstants.ACTION_COPY)
            return "COPY";
        else if (pAction == DnDConstants.ACTION_COPY_OR_MOVE)
            return "COPY_OR_MOVE";
        else if (pAction == DnDConstants.ACTION_LINK)
            return "LINK";
        return "UNKNOWN_ACTION";
    }

    // --------------------------------------------------------------------------

    //
    // Returns true if the clipboard offers a java file list.
    //
    public static boolean isFilesAvailableFromClipboard(final Component pComp)
    {
        // With no component there is no toolkit to ask, so the answer is false.
        if (pComp == null)
            return false;

        final java.awt.datatransfer.Clipboard clip = pComp.getToolkit().getSystemClipboard();
        if (clip != null)
        {
            try
            {
                // Asks only whether the flavor is offered without reading the data; a busy
                // clipboard (IllegalStateException) or any other failure is reported as no files.
                return clip.isDataFlavorAvailable(DataFlavor.javaFileListFlavor);
            }
            catch (IllegalStateException ise)
            {
                // Some clipboard types don't work.
                return false;
            }
            catch (Exception e)
            {
                return false;
            }
        }
        return false;
    }

    // --------------------------------------------------------------------------

    //
    // Returns true if clipboard contains local files.
    //
    public static boolean isLocalFilesAvailableFromClipboard()
    {
        // Unlike isFilesAvailableFromClipboard this reads the whole file list from the default
        // toolkit's clipboard, so it needs no component.
        final java.awt.datatransfer.Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
        if (clip == null)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("No clipboard available, not doing paste.");
            }
            return false;
        }

        final Transferable t = clip.getContents(null);
        if (t == null)
        {
            LOGGER.debug("No files in clipboard");
            return false;
        }

        try
        {
            // Throws UnsupportedFlavorException when the clipboard holds no Java file list, which
            // ends as false below.
            final List<File> files = getSourceFiles(t);
            for (final File clipboardFile : files)
            {
                // A local file is one that is not remote and exists.
                if (!(clipboardFile instanceof RemoteFile) && clipboardFile.exists())
                    return true;
            }
            return false;
        }
        catch (final IOException e)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Error retrieving clipboard contents", e);
            }
            return false;
        }
        catch (final UnsupportedFlavorException e)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Error retrieving clipboard contents", e);
            }
            return false;
        }
    }

    // --------------------------------------------------------------------------

    //
    // Fill clipboard with something after the cut operation is done.
    //
    private static void fillClipboardWithSummary(final Component pComp, final File[] pSrc, final File pDest)
    {
        if (pComp == null)
            return;

        // Fill clipboard with something.
        final java.awt.datatransfer.Clipboard clip = pComp.getToolkit().getSystemClipboard();
        if (clip == null)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("No clipboard available, can't update after move.");
            }
            return;
        }

        // Example: a paste into /data/docs leaves the text "Moved to: /data/docs" on the
        // clipboard, and with no known target the text is empty; either way the cut file list is
        // replaced, so it cannot be pasted twice.
        final String summary = (pDest == null) ? "" : "Moved to: " + pDest.getAbsolutePath();
        try
        {
            // The same string is handed to BaseTransferable as both the plain and the HTML data.
            clip.setContents(new BaseTransferable(summary, summary), null);
        }
        catch (final IllegalStateException ise)
        {
            // Nothing much we can do about that, just ignore it.
        }
    }

    // --------------------------------------------------------------------------

    //
    // Create a Rectangle that gives the outline of the selection.
    //
    private static Rectangle createOutline(final JTree c)
    {
        // Union of the bounds of every selected row; selecting rows 3 and 7 gives a rectangle from
        // row 3's top to row 7's bottom.
        Rectangle result = null;
        final int[] selectedRows = c.getSelectionRows();
        for (int i = 0; i < selectedRows.length; i++)
        {
            final Rectangle r = c.getRowBounds(selectedRows[i]);
            if (result == null)
            {
                result = r;
            }
            else
            {
                result.add(r);
            }
        }
        return result;
    }

    // --------------------------------------------------------------------------

    //
    // Create a Rectangle that gives the outline of the selection.
    //
    private static Rectangle createOutline(final JTable c)
    {
        Rectangle result = null;
        final int[] selectedRows = c.getSelectedRows();
        final int[] selectedColumns = c.getSelectedColumns();
        for (int row = 0; row < selectedRows.length; row++)
        {
            for (int col = 0; col < selectedColumns.length; col++)
            {
                final Rectangle r = c.getCellRect(selectedRows[row], selectedColumns[col], true);
                if (result == null)
                {
                    result = r;
                } else
                {
                    result.add(r);
                }
            }
        }
        return null;
    }

    // --------------------------------------------------------------------------

    //
    // Create a Rectangle that gives the outline of the selection.
    //
    private static Rectangle createOutline(final JList<?> c)
    {
        final int[] selectedIndices = c.getSelectedIndices();
        if (selectedIndices.length > 0)
        {
            // getCellBounds over the first and last selected index covers the whole range between
            // them, so selecting items 2 and 5 outlines items 2 to 5.
            return c.getCellBounds(selectedIndices[0], selectedIndices[selectedIndices.length - 1]);
        }
        return null;
    }

    // --------------------------------------------------------------------------

    //
    // Create a Rectangle that gives the outline of the selection.
    //
    private static Rectangle createOutline(final JComponent c)
    {
        // Dispatches on the Swing type; any other component gets no outline, and
        // createTransferable then sets no drag image.
        Rectangle result = null;
        if (c instanceof JTree)
            result = createOutline((JTree) c);
        else if (c instanceof JTable)
            result = createOutline((JTable) c);
        else if (c instanceof JList)
            result = createOutline((JList<?>) c);

        // Caps the width at the parent's width, so a 900 pixel row inside a 600 pixel viewport
        // gives a 600 pixel outline; the height is left alone. The component must have a parent.
        if ((result != null) && (result.width > c.getParent().getSize().width))
        {
            result.width = c.getParent().getSize().width;
        }
        return result;
    }

    // --------------------------------------------------------------------------
    private static double fMaxImageSize = 32.0;

    /**
     * Draws a gray two-pixel rectangle the size of the outline into a translucent image and
     * installs it as the drag image at offset 0,0. With pShouldScale and an area above 32x32 =
     * 1024 pixels, both sides are divided by area/1024: a 64x32 outline (area 2048) scales by 2 to
     * 32x16. Sides below 1 are raised to 1 so the image can be created.
     */
    private void createOutlineDragImage(final Component pComp, Rectangle pOutline, final boolean pShouldScale)
    {
        int width = (int) pOutline.getWidth();
        int height = (int) pOutline.getHeight();
        double scale = 1.0;
        if (pShouldScale)
        {
            final int area = width * height;
            final int maxArea = (int) (fMaxImageSize * fMaxImageSize);
            if (area > maxArea)
            {
                scale = (double) area / maxArea;
                width = (int) (width / scale);
                height = (int) (height / scale);
            }
        }

        if (width <= 0)
        {
            width = 1;
        }
        if (height <= 0)
        {
            height = 1;
        }
        final Point compOffset = pComp.getLocation();
        if (pComp instanceof JComponent)
        {
            final Rectangle visibleBounds = ((JComponent) pComp).getVisibleRect();
            final Rectangle clipedOutline = pOutline.intersection(visibleBounds);
            // An outline lying wholly outside the visible rectangle keeps its full bounds instead
            // of becoming empty.
            if (!clipedOutline.isEmpty())
            {
                pOutline = clipedOutline;
            }
            pOutline.translate(compOffset.x, compOffset.y);
        }

        final GraphicsConfiguration config = pComp.getGraphicsConfiguration();
        final BufferedImage dragImage = config.createCompatibleImage(width, height,
                Transparency.TRANSLUCENT);
        final Color paint = Color.gray;
        final BasicStroke stroke = new BasicStroke(2f);
        // (int)(2 + 1) / 2 = 1, so the rectangle is inset one pixel on each side; for a 40x20
        // image drawRect gets width 37 and height 17, which keeps the two-pixel stroke inside the
        // image.
        final int halfLineWidth = (int) (stroke.getLineWidth() + 1f) / 2;
        final Graphics2D g2 = (Graphics2D) dragImage.getGraphics();

        g2.setPaint(paint);
        g2.setStroke(stroke);

        g2.drawRect(halfLineWidth, halfLineWidth, width - (2 * halfLineWidth) - 1, height - (2 * halfLineWidth) - 1);
        // The graphics context is released before the image is handed to TransferHandler.
        g2.dispose();
        setDragImage(dragImage);
        final java.awt.Point dragImageOffset = new Point(0, 0);
        setDragImageOffset(dragImageOffset);
    }

    // == Instance state ========================================================

    private final boolean mRemote;
    /**
     * Receives transfers that cross between the local and remote sides; never null, as the
     * constructor enforces.
     */
    private final TransferActor mActor;
    /**
     * One per handler; it only takes effect once callers attach it to a component's drop target
     * through getDropTargetListener.
     */
    private final ScpDropListener mScpDropListener;
    /**
     * Drop action chosen by the drop listener during a drag, or null when none; volatile as drop
     * callbacks write it and importData reads it. Cleared on drag exit and drop.
     */
    private volatile Integer mDropAction;
    /**
     * Chooser this handler is installed on; null until setTransferHandlerFor is called.
     */
    private ScpFileChooser mChooser;

    // == Ctor ==================================================================

    public ScpFileTransferHandler(final boolean pRemote, final TransferActor pActor)
    {
        // A null actor fails here instead of at the first cross-side transfer.
        if (pActor == null)
            throw new IllegalArgumentException("Null Transfer actor not allowed.");
        mScpDropListener = new ScpDropListener();
        mActor = pActor;
        mRemote = pRemote;
    }

    // == Instance Methods
    // ==========================================================

    public void setTransferHandlerFor(final ScpFileChooser pChooser)
    {
        // Installing on the same chooser again does nothing; a different chooser first has this
        // handler removed from the previous one, so only one chooser uses it at a time.
        if (mChooser == pChooser)
            return; // Already done.

        if (mChooser != null)
        {
            // Remove old.
            mChooser.setTransferHandler(null);
        }
        mChooser = pChooser;
        mChooser.setTransferHandler(this);
    }

    // --------------------------------------------------------------------------

    //
    // Provide to others to add the drop-target listener to swing components,
    // so that the drop action is tracked.
    //
    public DropTargetListener getDropTargetListener()
    {
        // Returns the same listener on every call; it writes mDropAction, which importData later
        // uses.
        return mScpDropListener;
    }

    // --------------------------------------------------------------------------

    private int getImportType(final JComponent pComp, // Not used.
            final DataFlavor[] pFlavors)
    {
        // Scans every flavor and ORs flags: the remote list or is-remote marker sets
        // REMOTE_IMPORTABLE, any Java file list flavor sets FILE_IMPORTABLE, and a null array
        // gives NOT_IMPORTABLE. Example: a remote FileTransferable offers the file list and remote
        // list flavors, giving 3.
        int result = NOT_IMPORTABLE;
        // Try to find a suitable flavour.
        if (pFlavors != null)
        {
            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace(java.util.Arrays.toString(pFlavors));
            }

            for (final DataFlavor df : pFlavors)
            {
                if (isFlavorRemoteFileListType(df) || isFlavorAscpRemote(df))
                {
                    result |= REMOTE_IMPORTABLE;
                }
                if (df.isFlavorJavaFileListType())
                {
                    result |= FILE_IMPORTABLE;
                }
            }

            final boolean remote = (result & REMOTE_IMPORTABLE) != 0;
            if (mRemote == remote)
            {
            }
        }
        return result;
    }

    // --------------------------------------------------------------------------

    @Override
    public boolean canImport(final JComponent pComp, final DataFlavor[] pFlavors)
    {
        // Accepts any transfer with at least one recognised flavor, so a plain Java file list from
        // another application qualifies.
        return getImportType(pComp, pFlavors) != NOT_IMPORTABLE;
    }

    // --------------------------------------------------------------------------

    @Override
    public boolean importData(final TransferHandler.TransferSupport pSupport)
    {
        // A paste has no drop action and starts as COPY; a drop starts with the action Swing
        // reports.
        int action = DnDConstants.ACTION_COPY;
        if (pSupport.isDrop())
        {
            action = pSupport.getDropAction();
            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace("ImportData from drop: " + (mRemote ? "remote" : "local") + "-browser, action: ("
                        + toActionString(action) + ").");
            }
        }
        // Example: Swing reports MOVE but the drop listener chose COPY for the remote browser;
        // mDropAction wins, and on a drop it is also written back with setDropAction, which Swing
        // accepts only during a drop.
        if (mDropAction != null)
        {
            // The drop-action set by drop-listener has priority over those
            // set here.
            action = mDropAction;
            if (pSupport.isDrop())
            {
                pSupport.setDropAction(action);
            }
        }
        // Components that are not JComponents are refused; passing a null location for pastes
        // makes target lookup fall back to the component's selection.
        return (pSupport.getComponent() instanceof JComponent)
                ? importData(
                        (JComponent) pSupport.getComponent(),
                        pSupport.getTransferable(),
                        (pSupport.isDrop() ? pSupport.getDropLocation() : null),
                        action)
                : false;
    }

    // --------------------------------------------------------------------------

    @Override
    public boolean importData(final JComponent pComp, final Transferable pTransferable)
    {
        // Two-argument form with no drop location and COPY, handled like a paste.
        return importData(pComp, pTransferable, null, DnDConstants.ACTION_COPY);
    }

    // Transfer the files of the transferable with the given action; a cut to
    // clipboard turns the action into MOVE.
    private boolean importData(final JComponent pComp, final Transferable pTransferable,
            final TransferHandler.DropLocation pLocation, int pAction)
    {
        // The flavor check is repeated so both public entry points reject transfers without a
        // usable flavor.
        final int importType = getImportType(pComp, pTransferable.getTransferDataFlavors());
        if (importType == NOT_IMPORTABLE)
        {
            return false;
        }

        boolean isCutToClipboard = false;
        boolean isCopyToClipboard = false;

        // Clipboard-paste puts actions on flavors.
        if (isAscpCutToClipboard(pTransferable))
        {
            // A cut overrides whatever action came in, so pasting after a cut always moves; if
            // both markers were present the cut wins.
            pAction = DnDConstants.ACTION_MOVE;
            isCutToClipboard = true;
        }
        else if (isAscpCopyToClipboard(pTransferable))
        {
            isCopyToClipboard = true;
        }

        File target = null;
        try
        {
            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace("ImportData " + pComp.getClass() + " " + (mRemote ? "remote" : "local") + "-browser, "
                        + "action: (" + toActionString(pAction) + "/" + mDropAction + ")." + " copy-clipboard: "
                        + isCopyToClipboard + " cut-clipboard: " + isCutToClipboard);
            }
            // Get the source files to be transferred: against whatever
            // flavour was imported.
            final boolean remoteFiles = (importType & REMOTE_IMPORTABLE) != 0;

            // remoteFiles, just above, says which side the files come from; getSourceFiles throws
            // when there is no Java file list, caught below, and gives null for a value that is
            // not a list.
            final List<File> l = getSourceFiles(pTransferable);
            if (l == null)
                return false;

            if (LOGGER.isDebugEnabled())
            {
                final String files = remoteFiles ? "Remote files " : "Local files ";
                final String chooser = mRemote ? "remote" : "local";
                final String stype = (!isCutToClipboard && !isCopyToClipboard) ? "Dropped" : "Pasted";
                LOGGER.debug(files + stype + " to " + chooser + " file-system - Files: " + l);
            }

            // A cut to clipboard does not guarantee that the files still
            // exist - if none does, nothing can be pasted.
            if (isCutToClipboard)
            {
                // One surviving file is enough; missing ones are still passed on in the array.
                boolean someExist = false;
                for (final File f : l)
                {
                    if (f.exists())
                    {
                        someExist = true;
                        break;
                    }
                }
                if (!someExist)
                {
                    // forget it - returning false means can't paste.
                    return false;
                }
            }

            // Get the target folder - relative to the drop location.
            if (!isCutToClipboard && !isCopyToClipboard)
            {
                // Only drops and pastes without these choosers' markers look for a target;
                // clipboard cuts and copies keep target null, so a same-side paste lands in the
                // current directory and a cross-side paste gives the actor a null destination.
                final Object[] targets = getSelectedValues(pLocation, pComp);
                if ((targets != null) && (targets.length > 0))
                {
                    target = (File) targets[0]; // Pick up first only.
                }

                // The selected value may be a file - then its parent folder
                // is the target.
                if ((target != null) && !target.isDirectory())
                {
                    // Dropping onto a file row, for example /data/a.txt, makes /data the target.
                    target = target.getParentFile();
                }

                if (LOGGER.isTraceEnabled())
                {
                    if (targets != null)
                    {
                        LOGGER.trace("ImportData - targets len: " + targets.length + ", target: " + target
                                + ((target != null) ? " " + target.getClass().getName() : ""));
                    }
                    else
                    {
                        LOGGER.trace("ImportData - no target!!!");
                    }
                }
            }

            // Have the files and the target - transfer according to
            // remote/local.

            final File[] files = l.toArray(new File[l.size()]);
            // Files from the other side go to the actor: a remote browser receiving local files
            // sends them to the remote host and a local browser fetches remote ones;
            // deleteAfterTransfer is true only for MOVE.
            if (mRemote != remoteFiles)
            {
                if (target == null)
                {
                    LOGGER.debug("Target is null");
                }

                final boolean deleteAfterTransfer = (pAction == DnDConstants.ACTION_MOVE);
                if (mRemote)
                {
                    mActor.sendToRemote(files, target, deleteAfterTransfer);
                }
                else
                {
                    mActor.sendToLocal(files, target, deleteAfterTransfer);
                }
            }
            else
            {
                // Same-side transfers need the chooser; without setTransferHandlerFor the import
                // is refused.
                if (mChooser == null)
                    return false;

                if (target == null)
                {
                    // No drop target: fall back to the directory the chooser shows.
                    target = mChooser.getCurrentDirectory();
                }
                // If MOVE-ing to same directory, do nothing.
                if (pAction == DnDConstants.ACTION_MOVE)
                {
                    // A single file already in the target directory aborts the whole MOVE, even if
                    // others come from elsewhere: moving /a/x and /b/y into /a returns false and
                    // moves neither.
                    for (final File f : files)
                    {
                        if (f.getParentFile().equals(target))
                        {
                            target = null;
                            return false;
                        }
                    }
                }
                // COPY, COPY_OR_MOVE and LINK all reach here as a copy; only MOVE sets the move
                // flag.
                mChooser.executeCopyOrMove(files, target, (pAction == DnDConstants.ACTION_MOVE));
            }
            return true;
        }
        catch (final Exception io)
        { // UnsupportedFlavorException, IOException
            // Any failure, such as the file list flavor being unavailable when read, is logged and
            // reported as a refused import.
            LOGGER.error("Error during dragn'drop: " + io);
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Stack trace for dragn'drop error. ", io);
            }
            return false;
        }
        finally
        {
            // Runs on every exit after a cut paste, including refusals and errors; in those cases
            // target may still be null, leaving an empty string on the clipboard.
            if (isCutToClipboard)
            {
                fillClipboardWithSummary(mChooser, null, target);
            }
        }
    }

    // --------------------------------------------------------------------------

    //
    // Get the source files out of a transferable.
    //
    @SuppressWarnings("unchecked")
    private static List<File> getSourceFiles(final Transferable pTransferable)
            throws IOException, UnsupportedFlavorException
    {
        // Always reads the standard Java file list flavor, whatever custom flavors are present;
        // for a FileTransferable this is a new list of its values. The cast is unchecked, so
        // elements are only checked when used as File.
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("Getting source files from: " + pTransferable);
        }
        final Object o = pTransferable.getTransferData(DataFlavor.javaFileListFlavor);
        if (!(o instanceof List<?>))
            return null;
        return (List<File>) o;
    }

    // --------------------------------------------------------------------------

    //
    // Get target location for drop action on a component.
    //
    private Object[] getSelectedValues(final TransferHandler.DropLocation pLocation, final JComponent pComp)
    {
        // Without a drop location, as for a paste or the two-argument import, the current
        // selection is used instead.
        if (pLocation == null)
            return getSelectedValues(pComp);

        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("Lookup target drop location: " + pLocation);
        }
        Object result = null;
        if (pComp instanceof JList<?>)
        {
            @SuppressWarnings("unchecked")
            final JList<Object> list = (JList<Object>) pComp;
            int dropIndex = -1;
            // JList.DropLocation is read reflectively; on Java 5 or any reflection failure the
            // index stays -1 and no target is found.
            if (!IS_JAVA_5)
            {
                // JList$DropLocation.
                try
                {
                    final Class<?> clzz = Class.forName("javax.swing.JList$DropLocation");
                    final Method m = clzz.getMethod("getIndex", (Class[]) null);
                    dropIndex = (Integer) m.invoke(pLocation, (Object[]) null);
                }
                catch (final Exception e)
                {
                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug("Error getting drop index: " + e, e);
                    }
                }
            }
            // An index past the last element, as when dropping below the last row, means no
            // element and so no target.
            if ((dropIndex >= 0) && (dropIndex < list.getModel().getSize()))
            {
                result = list.getModel().getElementAt(dropIndex);
            }
        }
        else if (pComp instanceof JTable)
        {
            final JTable table = (JTable) pComp;
            int rowIndex = -1;
            if (!IS_JAVA_5)
            {
                try
                {
                    // JTable$DropLocation.
                    final Class<?> clzz = Class.forName("javax.swing.JTable$DropLocation");
                    final Method m = clzz.getMethod("getRow", (Class[]) null);
                    rowIndex = (Integer) m.invoke(pLocation, (Object[]) null);
                }
                catch (final Exception e)
                {
                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug("Error getting row index: " + e, e);
                    }
                }
            }
            // Out-of-range rows, such as a drop below the last row, give no target.
            if ((rowIndex >= 0) && (rowIndex < table.getRowCount()))
            {
                // The view row is converted to a model row before column 0 is read, so sorting
                // does not change the target; view row 2 may, for instance, map to model row 5.
                result = table.getModel().getValueAt(table.convertRowIndexToModel(rowIndex), 0);
            }
        }
        if (LOGGER.isTraceEnabled())
        {
            String comp = "";
            if (pComp instanceof JList<?>)
            {
                comp = "list";
            }
            else if (pComp instanceof JTable)
            {
                comp = "table";
            }

            LOGGER.trace("Target location for drop on " + comp + ": " + ((result == null) ? "none" : String.valueOf(result)));
        }
        // Always a one-element array whose element may be null; importData treats a null first
        // element as no target.
        return new Object[]
        { result };
    }

    // --------------------------------------------------------------------------

    //
    // Get selected values.
    //
    private Object[] getSelectedValues(final JComponent pComp)
    {
        // A list gives its selected values, a table the column-0 value of each selected row, a
        // chooser its selected files; any other component gives null, which makes
        // createTransferable return null.
        Object[] values = null;
        if (pComp instanceof JList<?>)
        {
            @SuppressWarnings("unchecked")
            final JList<Object> l = (JList<Object>) pComp;
            values = l.getSelectedValues();
        }
        else if (pComp instanceof JTable)
        {
            final JTable table = (JTable) pComp;
            final int[] rows = table.getSelectedRows();
            if (rows != null)
            {
                values = new Object[rows.length];
                for (int i = 0; i < rows.length; i++)
                {
                    // getValueAt takes view indices here, matching getSelectedRows, while the drop
                    // path reads the model.
                    values[i] = table.getValueAt(rows[i], 0);
                }
            }
        }
        else if (pComp instanceof ScpFileChooser)
        {
            final ScpFileChooser scpChooser = (ScpFileChooser) pComp;
            values = scpChooser.getSelectedFiles();
        }
        return values;
    }

    // --------------------------------------------------------------------------

    @Override
    protected FileTransferable createTransferable(final JComponent c)
    {
        // On Mac a gray outline of the selection is installed as the drag image before the
        // transferable is built; elsewhere no drag image is set here.
        if (MiscUtils.isMac())
        {
            final Rectangle outline = createOutline(c);
            if (DEBUG)
            {
                LOGGER.debug("Outline = " + outline);
                LOGGER.debug("component = " + c);
                LOGGER.debug("parent = " + c.getParent());
            }
            if (outline != null)
            {
                createOutlineDragImage(c, outline, false);
            }
        }
        return createTransferable(c, false);
    }

    private FileTransferable createTransferable(final JComponent c, final boolean pClipboard)
    {
        final Object[] values = getSelectedValues(c);
        // The 500-row limit applies only to drags from a JTable on Java 5; clipboard exports pass
        // pClipboard true and are never limited.
        if (IS_JAVA_5 && !pClipboard && (c instanceof JTable) && (values != null) && (values.length > 500))
        {
            // Too many rows selected in a JTable on Java 5: no drag.
            return null;
        }

        return createTransferable(values);
    }

    private FileTransferable createTransferable(final Object[] pValues)
    {
        // Null or empty selections produce no transferable, so no drag starts and clipboard export
        // ends with NONE.
        if ((pValues == null) || (pValues.length == 0))
            return null;

        final StringBuffer plainBuf = new StringBuffer();
        final StringBuffer htmlBuf = new StringBuffer();
        htmlBuf.append("<html>\n<body>\n<ul>\n");

        for (int i = 0; i < pValues.length; i++)
        {
            final Object obj = pValues[i];
            // Null values become empty lines instead of failing.
            final String val = (obj == null) ? "" : obj.toString();
            plainBuf.append(val + "\n");
            htmlBuf.append("  <li>" + val + "\n");
        }
        // Drops the trailing newline; for values a and b the plain text is "a\nb" and the HTML is
        // a list with one li entry per value. The loop ran at least once, so there is a character
        // to delete.
        plainBuf.deleteCharAt(plainBuf.length() - 1);
        htmlBuf.append("</ul>\n</body>\n</html>");
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("CreateTransferable " + (mRemote ? "remote " : "local ") + java.util.Arrays.toString(pValues));
        }

        // The values array itself is kept as the file data; getSpecificData copies it into a new
        // list on each request.
        return new FileTransferable(mRemote, plainBuf.toString(), htmlBuf.toString(), pValues);
    }

    // --------------------------------------------------------------------------

    @Override
    public int getSourceActions(final JComponent c)
    {
        if (LOGGER.isTraceEnabled())
        {
            final String browser = mRemote ? "remote-browser" : "local-browser";
            LOGGER.trace("getSourceActions: " + browser + " - component: " + c.getClass());
        }
        // On Java 5 only COPY is offered, which also makes exportToClipboard refuse MOVE, a cut,
        // through its source-action check.
        return IS_JAVA_5 ? DnDConstants.ACTION_COPY : TransferHandler.COPY_OR_MOVE;
    }

    // --------------------------------------------------------------------------

    //
    // Re-implementing this as cut and copy (from clipboard) boolean flavors
    // need to be represented.
    //
    @Override
    public void exportToClipboard(final JComponent pComp, final java.awt.datatransfer.Clipboard pClip, final int pAction)
            throws IllegalStateException
    {
        // Only COPY and MOVE are exported, and only when getSourceActions allows them; anything
        // else falls through to exportDone with NONE.
        if ((pAction == DnDConstants.ACTION_COPY || pAction == DnDConstants.ACTION_MOVE)
                && (getSourceActions(pComp) & pAction) != 0)
        {
            // Get the files to be exported out of the file-chooser.
            final RemoteHost.RemoteAction raction = (pAction == DnDConstants.ACTION_COPY)
                    ? RemoteHost.RemoteAction.COPY
                    : RemoteHost.RemoteAction.CUT;

            // The chooser's answer is only checked for null; the exported values come from the
            // component's selection.
            if (mChooser.getFilesforClipboard(raction) == null)
            { // Clipboard does not need to be filled anymore.
                exportDone(pComp, null, NONE);
                return;
            }

            // pClipboard true skips the Java 5 row limit.
            final FileTransferable t = createTransferable(pComp, true);
            if (t != null)
            {
                // Set the action so that proper clipboard flavour is
                // associated with the file-list.
                t.setClipboardAction(pAction);
                try
                {
                    pClip.setContents(t, null);
                    // exportDone with MOVE rescans the chooser now, while the files are still in
                    // place; the move itself happens when the cut is pasted.
                    exportDone(pComp, t, pAction);
                    return;
                }
                catch (final IllegalStateException ise)
                {
                    // The failure is reported as NONE before rethrowing, so exportDone still
                    // resets the drag image.
                    exportDone(pComp, t, NONE);
                    throw ise;
                }
            }
        }

        exportDone(pComp, null, NONE);
    }

    // --------------------------------------------------------------------------

    //
    // Store the passed files on the clipboard.
    //
    public void exportToClipboard(final File[] pFiles, final RemoteHost.RemoteAction pAction)
            throws IllegalStateException
    {
        // Null or empty arrays and actions other than CUT or COPY are ignored without logging.
        if (pFiles == null || pFiles.length == 0)
            return;
        if (pAction != RemoteHost.RemoteAction.CUT && pAction != RemoteHost.RemoteAction.COPY)
            return;

        // Needs the chooser set through setTransferHandlerFor for its toolkit.
        final java.awt.datatransfer.Clipboard clip = mChooser.getToolkit().getSystemClipboard();
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("exportToClipboard clipboard:" + clip + ", action: " + pAction + java.util.Arrays.toString(pFiles));
        }
        if (clip == null)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("No clipboard available, not doing export.");
            }
            return;
        }

        // The File array is used directly as the values; CUT maps to MOVE so the cut flavor is
        // offered.
        final FileTransferable t = createTransferable(pFiles);
        if (t != null)
        {
            // Set the action so that proper clipboard flavour is associated
            // with the file-list.
            t.setClipboardAction((pAction == RemoteHost.RemoteAction.CUT) ? MOVE : COPY);
            // Unlike the component variant, a busy clipboard is only logged here, not rethrown,
            // and exportDone is not called.
            try
            {
                clip.setContents(t, null);
                return;
            }
            catch (final IllegalStateException ise)
            {
                // Some clipboard types don't work.
                LOGGER.warn("Clipboard not available to export files: " + pFiles.length + " files.");
                return;
            }
        }
    }

    // --------------------------------------------------------------------------

    @Override
    protected void exportDone(final JComponent pSrc, final Transferable pData, final int pAction)
    {
        // Called after drags and clipboard exports. A MOVE rescans the chooser's current
        // directory, which needs setTransferHandlerFor to have been called; every call clears the
        // drag image set by createOutlineDragImage and resets its offset.
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("ExportDone, remote: " + mRemote + ", src-action: " + toActionString(pAction)
                    + ((mDropAction == null) ? "" : ", drop-action: " + toActionString(mDropAction)) + ", data: " + pData
                    + ", component: " + pSrc.getClass());
        }
        if (pAction == MOVE)
        {
            if (IS_JAVA_5)
            {
            }
            mChooser.rescanCurrentDirectory();
        }
        setDragImage(null);
        setDragImageOffset(new Point(0, 0));
    }

    // ==========================================================================
    //
    // Classes
    //

    static class FileTransferable extends BaseTransferable
    {
        /**
         * Side of the exporting browser; picks the remote or local list flavor and adds the
         * is-remote marker.
         */
        private final boolean mRemote;
        /**
         * The exported values as given, usually File objects; the constructor stores the caller's
         * array itself.
         */
        private final Object[] mFileData;
        /**
         * Stays 0, which is TransferHandler.NONE, for drags.
         */
        private int mClipboardAction; // Set to cut/copy action if paste, in
                                      // which case clipboard gets its own
                                      // flavours.

        // ------------------------------------------------------------------------

        FileTransferable(final boolean pRemote, final String plainData, final String htmlData, final Object[] fileData)
        {
            // The plain and HTML strings go to BaseTransferable; the side and file data are kept
            // for the specific flavors.
            super(plainData, htmlData);
            mFileData = fileData;
            mRemote = pRemote;
        }

        // ------------------------------------------------------------------------

        public boolean setClipboardAction(final int pAction)
        {
            // Anything but MOVE or COPY is refused and leaves the earlier action in place; the
            // callers here ignore the result.
            if (pAction != MOVE && pAction != COPY)
                return false;

            if (LOGGER.isTraceEnabled())
            {
                final String s = (pAction == MOVE) ? "cut" : "copy";
                LOGGER.trace("Clipboard " + s + ": " + this);
            }
            mClipboardAction = pAction;
            return true;
        }

        // ------------------------------------------------------------------------

        public int getClipboardAction()
        {
            return mClipboardAction;
        }

        // ------------------------------------------------------------------------

        @Override
        protected DataFlavor[] getSpecificFlavors()
        {
            // Sizes the array: 2 base flavors, plus 1 for a clipboard action and 1 for a remote
            // export. A remote cut gives 4 entries (file list, remote list, cut marker,
            // is-remote); a local drag gives just the file list and local list.
            int len = (mClipboardAction == NONE) ? 2 : 3;
            if (mRemote)
            {
                len++;
            }
            final DataFlavor[] flavors = new DataFlavor[len];
            flavors[0] = DataFlavor.javaFileListFlavor;
            flavors[1] = (mRemote) ? ASCP_REMOTE_FILE_LIST_FLAVOR : ASCP_LOCAL_FILE_LIST_FLAVOR;
            if (mClipboardAction != NONE)
            {
                flavors[2] = (mClipboardAction == MOVE) ? ASCP_CUT_TO_CLIPBOARD_FLAVOR : ASCP_COPY_TO_CLIPBOARD_FLAVOR;
            }
            if (mRemote)
            {
                // The is-remote marker always takes the last slot: index 2 without a clipboard
                // action, 3 with one.
                flavors[flavors.length - 1] = ASCP_IS_REMOTE_FLAVOR;
            }
            return flavors;
        }

        // ------------------------------------------------------------------------

        private List<Object> createList()
        {
            // Builds a new ArrayList on each call, so receivers can change it without touching
            // mFileData.
            final ArrayList<Object> files = new ArrayList<>();
            for (int i = 0; i < mFileData.length; i++)
            {
                files.add(mFileData[i]);
            }
            return files;
        }

        // ------------------------------------------------------------------------

        @Override
        protected Object getSpecificData(final DataFlavor flavor)
        {
            // All three list flavors get the same list; the side is told by which flavor is
            // offered, not by the data.
            if (DataFlavor.javaFileListFlavor.equals(flavor) || ASCP_LOCAL_FILE_LIST_FLAVOR.equals(flavor)
                    || ASCP_REMOTE_FILE_LIST_FLAVOR.equals(flavor))
            {
                return createList(); // Just a list - could be remote or local -
                                     // depending on context.
            }
            else if (ASCP_CUT_TO_CLIPBOARD_FLAVOR.equals(flavor))
            {
                // Boolean markers; both are false for a drag, where mClipboardAction is NONE.
                return MOVE == mClipboardAction;
            }
            else if (ASCP_COPY_TO_CLIPBOARD_FLAVOR.equals(flavor))
            {
                return COPY == mClipboardAction;
            }
            else if (ASCP_IS_REMOTE_FLAVOR.equals(flavor))
            {
                return mRemote;
            }
            return null;
        }
    }

    // ==========================================================================
    //
    // Inner Classes
    //

    //
    // To determine the user drag-action, a drag-listener is set and drag
    // action is recomputed based on the modifiers.
    //
    private static class ScpDragListener implements DragSourceMotionListener, DragSourceListener
    {
        /**
         * Handler whose components are tracked; the shared instance has none, so the source check
         * in each callback is skipped and every drag counts.
         */
        private final ScpFileTransferHandler mHandler;
        private volatile boolean mIsDraging;
        /**
         * Last action derived from the gesture modifiers; volatile because drag callbacks write it
         * and drop listeners read it. NONE between drags.
         */
        private volatile int mUserDragAction;

        // --------------------------------------------------------------------------

        ScpDragListener(final ScpFileTransferHandler pHandler)
        {
            mHandler = pHandler;
        }

        // --------------------------------------------------------------------------

        private void reportDragEvent(final String pName, final DragSourceEvent pDsde)
        {
            // Console output appears only when calsalor.dnd.debug is set.
            if (!DEBUG)
                return;

            final DragSourceContext ctx = pDsde.getDragSourceContext();
            System.out.println(">> drag: " + pName + " - source:     " + ctx.getDragSource() + ", source-actions: "
                    + ctx.getSourceActions() + ", component: " + ctx.getComponent().getClass() + ", transferable: "
                    + ctx.getTransferable());
            if (pDsde instanceof DragSourceDragEvent)
            {
                final DragSourceDragEvent dsde = (DragSourceDragEvent) pDsde;
                final int modifiers = dsde.getGestureModifiersEx();
                System.out.println(">> drag - modifiers:     " + modifiers + " - :: " + (modifiers & 192));
                System.out.println(
                        ">> drag - drop action:   " + toActionString(dsde.getDropAction()) + " - target action: "
                                + dsde.getTargetActions() + " - user action:   " + dsde.getUserAction());
            }
            if (pDsde instanceof DragSourceDropEvent)
            {
            }
        }

        // --------------------------------------------------------------------------

        private boolean isFromTransferHandlerComponent(final DragSourceEvent pDsde)
        {
            // False for null events and for sources that are not Swing components; otherwise
            // compares the component's handler with mHandler by identity.
            if (pDsde == null)
                return false;
            final DragSourceContext ctx = pDsde.getDragSourceContext();
            if (!(ctx.getComponent() instanceof JComponent))
                return false;
            final JComponent comp = (JComponent) ctx.getComponent();
            return (comp.getTransferHandler() == mHandler);
        }

        // --------------------------------------------------------------------------

        //
        // Derive the user drag action from the shift/ctrl gesture modifiers:
        // shift is MOVE, ctrl is COPY, both is LINK. Always NONE on Java 5.
        //
        int getUserDragAction(final DragSourceDragEvent pDsde)
        {
            // Only shift and ctrl count; other modifiers such as alt are masked off. Shift with
            // alt gives MOVE, shift with ctrl gives LINK, no key gives NONE.
            if (IS_JAVA_5)
                return TransferHandler.NONE;

            int dropAction = TransferHandler.NONE;
            final int modifiers = pDsde.getGestureModifiersEx();
            switch (modifiers & (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK))
            {
            case InputEvent.SHIFT_DOWN_MASK:
            {
                dropAction = DnDConstants.ACTION_MOVE;
                break;
            }
            case InputEvent.CTRL_DOWN_MASK:
            {
                dropAction = DnDConstants.ACTION_COPY;
                break;
            }
            case InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK:
            {
                dropAction = DnDConstants.ACTION_LINK;
                break;
            }
            default:
                break;
            }
            return dropAction;
        }

        // --------------------------------------------------------------------------

        void setUserDragAction(final int pUserDragAction)
        {
            mUserDragAction = pUserDragAction;
        }

        int getUserDragAction()
        {
            return mUserDragAction;
        }

        // --------------------------------------------------------------------------

        @Override
        public void dragMouseMoved(final DragSourceDragEvent pDsde)
        {
            // Each drag update recomputes the action from the current modifiers, so a key pressed
            // mid-drag is picked up by the next event.
            if ((mHandler != null) && !isFromTransferHandlerComponent(pDsde))
                return;
            mIsDraging = true;
            reportDragEvent("dragMouseMoved", pDsde);
            setUserDragAction(getUserDragAction(pDsde));
        }

        @Override
        public void dropActionChanged(final DragSourceDragEvent pDsde)
        {
            if ((mHandler != null) && !isFromTransferHandlerComponent(pDsde))
                return;
            mIsDraging = true;
            reportDragEvent("dropActionChanged", pDsde);
            setUserDragAction(getUserDragAction(pDsde));
        }

        @Override
        public void dragOver(final DragSourceDragEvent pDsde)
        {
            if ((mHandler != null) && !isFromTransferHandlerComponent(pDsde))
                return;
            mIsDraging = true;
            reportDragEvent("dragOver", pDsde);
            setUserDragAction(getUserDragAction(pDsde));
        }

        @Override
        public void dragEnter(final DragSourceDragEvent pDsde)
        {
            if ((mHandler != null) && !isFromTransferHandlerComponent(pDsde))
                return;
            mIsDraging = true;
            reportDragEvent("dragEnter", pDsde);
            setUserDragAction(getUserDragAction(pDsde));
        }

        @Override
        public void dragExit(final DragSourceEvent pDse)
        {
            // Leaving a target forgets the gesture, so the drop listeners see NONE until the next
            // drag update.
            if ((mHandler != null) && !isFromTransferHandlerComponent(pDse))
                return;
            mIsDraging = true;
            reportDragEvent("dragExit", pDse);
            setUserDragAction(TransferHandler.NONE);
        }

        @Override
        public void dragDropEnd(final DragSourceDropEvent pDsde)
        {
            if ((mHandler != null) && !isFromTransferHandlerComponent(pDsde))
                return;
            mIsDraging = false; // Ended.
            reportDragEvent("dragDropEnd", pDsde);
            // The user action returns to NONE at the end, so a following drag without modifiers
            // does not inherit shift or ctrl.
            setUserDragAction(TransferHandler.NONE);
        }
    }

    // --------------------------------------------------------------------------

    private class ScpDropListener implements DropTargetListener
    {
        /**
         * Debug-only console output; it queries the transferable's flavors but does not change any
         * state.
         */
        private void reportDropEvent(final String pEvent, final DropTargetEvent pDte)
        {
            if (!DEBUG)
                return;
            System.out.println("<< drop: " + pEvent + ", src: " + pDte.getSource());

            if (pDte instanceof DropTargetDragEvent)
            {
                final DropTargetDragEvent dtde = (DropTargetDragEvent) pDte;
                System.out.println("<< drop: , drop-action: "
                        + ((mDropAction == null) ? "" : toActionString(mDropAction)) + ", ev-drop-action: "
                        + toActionString(dtde.getDropAction()) + ", location: " + dtde.getLocation() + ", src-actions: "
                        + dtde.getSourceActions() + ", local-jvm: " + isLocalJvm(dtde.getTransferable())
                        + ", ascp-remote-files: " + isAscpRemote(dtde.getTransferable()) + ", ascp-local-files: "
                        + isAscpLocal(dtde.getTransferable()));
            }
        }

        // --------------------------------------------------------------------------

        private void doAcceptDrag(final DropTargetDragEvent dtde, final int pValue)
        {
            // Accepts the drag with the given action and records it for importData; NONE is stored
            // as null, which leaves importData with Swing's own action.
            dtde.acceptDrag(pValue);
            if (pValue == DnDConstants.ACTION_NONE)
                mDropAction = null;
            else
                mDropAction = pValue;
        }

        // --------------------------------------------------------------------------

        private void acceptDrag(final DropTargetDragEvent dtde)
        {
            // Decide the drop action from the origin of the dragged data, the
            // kind of browser and the user drag action.
            final Transferable t = dtde.getTransferable();
            // Re-read on every enter, over and action change, so the decision follows the shared
            // drag listener's latest gesture.
            final boolean isLocalJvm = isLocalJvm(t);
            final boolean isAscpLocal = isAscpLocal(t);
            final boolean isAscpRemote = isAscpRemote(t);

            // Cases: a list without the JVM-local flavor, or carrying the local list flavor,
            // dropped onto the remote browser without shift becomes COPY; a remote list onto the
            // local browser without shift becomes COPY; shift (MOVE) or any other mix keeps the
            // event's own drop action.
            if (isLocalJvm && !isAscpLocal && !isAscpRemote)
            {
                // Objects of other Java sources are rejected.
                doAcceptDrag(dtde, TransferHandler.NONE);
            }
            else if ((!isLocalJvm || isAscpLocal) && mRemote
                    && (SHARED_DRAG_LISTENER.getUserDragAction() != TransferHandler.MOVE))
            { // Drop onto the remote browser.
                doAcceptDrag(dtde, TransferHandler.COPY);
            }
            else if (isAscpRemote && !mRemote && (SHARED_DRAG_LISTENER.getUserDragAction() != TransferHandler.MOVE))
            {
                // Remote files dropped onto the local browser default to COPY unless the user
                // holds shift.
                doAcceptDrag(dtde, TransferHandler.COPY);
            }
            else
            {
                // All others
                mDropAction = dtde.getDropAction();
            }
        }

        // --------------------------------------------------------------------------

        @Override
        public void dragEnter(final DropTargetDragEvent pDtde)
        {
            // Enter, over and action change all rerun the decision, so mDropAction stays current
            // while the pointer moves.
            acceptDrag(pDtde);
            reportDropEvent("dragEnter", pDtde);
        }

        @Override
        public void dragOver(final DropTargetDragEvent pDtde)
        {
            acceptDrag(pDtde);
            reportDropEvent("dragOver", pDtde);
        }

        @Override
        public void dropActionChanged(final DropTargetDragEvent pDtde)
        {
            acceptDrag(pDtde);
            reportDropEvent("dropActionChanged", pDtde);
        }

        @Override
        public void dragExit(final DropTargetEvent pDte)
        {
            // Leaving the component clears the decision, so a later paste uses its own action.
            mDropAction = null;
            reportDropEvent("dragExit", pDte);
        }

        @Override
        public void drop(final DropTargetDropEvent pDtde)
        {
            mDropAction = null; // After drop, clear the drop action.
            reportDropEvent("drop", pDtde);
        }
    }

    // --------------------------------------------------------------------------

    //
    // Transfer actor sends files to remote or local location.
    //
    public interface TransferActor
    {
        /**
         * pDestination may be null when a cross-side paste has no target; pDeleteAfterTransfer is
         * true only for MOVE.
         */
        void sendToRemote(final File[] pSourceFiles, final File pDestination, final boolean pDeleteAfterTransfer);

        void sendToLocal(final File[] pSourceFiles, final File pDestination, final boolean pDeleteAfterTransfer);
    }

    /**
     * Actor that ignores every transfer, usable where cross-side transfers should have no effect.
     */
    static final TransferActor NullTransferActor = new TransferActor()
    {
        @Override
        public void sendToRemote(final File[] pSourceFiles, final File pDestination, final boolean pDeleteAfterTransfer)
        {
        }

        @Override
        public void sendToLocal(final File[] pSourceFiles, final File pDestination, final boolean pDeleteAfterTransfer)
        {
        }
    };
}
