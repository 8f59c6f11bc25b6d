/*
 * Holds combo boxes and renderers for choosing an S3 storage class or region; the outer panel
 * itself adds no components. Each renderer reuses a JLabel-based list renderer and replaces the
 * cell text with a localized name. When no text is found, it falls back to the enum's own name.
 */
package connection.aws.view;

import solrafen.clouds.aws.s3.S3Options;
import solrafen.clouds.aws.s3.S3Region;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class S3AdvancedSettingPanel extends JPanel {
    
    static class StorageClassRenderer implements ListCellRenderer {
        private ListCellRenderer mDefault;
        
        StorageClassRenderer() {
            JComboBox jcb = new JComboBox();
            // Borrows the look-and-feel's combo renderer. The later JLabel cast needs a label, so
            // any other kind is replaced with a DefaultListCellRenderer.
            mDefault = jcb.getRenderer();
            //get something that makes sure we can set the text
            if (!(mDefault instanceof JLabel)) {
                mDefault = new DefaultListCellRenderer();
            }
        }

        @Override
        public Component getListCellRendererComponent(JList pList,
                Object pValue, int pIndex, boolean pIsSelected,
                boolean pCellHasFocus) {
            Component c = mDefault.getListCellRendererComponent(
                    pList, pValue, pIndex, pIsSelected, pCellHasFocus);
            
            // Values that are not storage classes, such as a null selection, keep the default
            // text.
            if (!(pValue instanceof S3Options.StorageClass)) {
                return c;
            }
            
            S3Options.StorageClass sc = (S3Options.StorageClass) pValue;
            // The key is built from the constant name; for example, REDUCED_REDUNDANCY gives
            // S3ConnTab.host.s3.storage-class.value.REDUCED_REDUNDANCY.
            String text = Messages.getString(
                    "S3ConnTab.host.s3.storage-class.value." + sc.name());
            // The enum name is shown when the lookup yields null.
            if (text == null) {
                text = sc.name();
            }

            ((JLabel) c).setText(text);
            return c;
        }
    }
    
    static class StorageClassCombo extends JComboBox {
        StorageClassCombo() {
            // Lists every storage-class constant in declaration order.
            super(S3Options.StorageClass.values());
            setRenderer(new StorageClassRenderer());
        }
        
        /**
         * Narrows the return type; the cast holds as long as only StorageClass items are in the
         * model.
         */
        @Override
        public S3Options.StorageClass getSelectedItem() {
            return (S3Options.StorageClass) super.getSelectedItem();
        }
        
        void setSelectedStorageClass(S3Options.StorageClass pValue) {
            setSelectedItem(pValue);
        }
    }
    
    static class S3RegionRenderer implements ListCellRenderer {
        private ListCellRenderer mDefault;
        
        S3RegionRenderer() {
            JComboBox jcb = new JComboBox();
            mDefault = jcb.getRenderer();
            //get something that makes sure we can set the text
            if (!(mDefault instanceof JLabel)) {
                mDefault = new DefaultListCellRenderer();
            }
        }

        @Override
        public Component getListCellRendererComponent(JList pList,
                Object pValue, int pIndex, boolean pIsSelected,
                boolean pCellHasFocus) {
            Component c = mDefault.getListCellRendererComponent(
                    pList, pValue, pIndex, pIsSelected, pCellHasFocus);
            
            if (!(pValue instanceof S3Region)) {
                return c;
            }
            
            S3Region s3r = (S3Region) pValue;
            // Uses the region's own resource key with the lenient flag off. If that yields null,
            // the region name is shown instead.
            String text = Messages.getString(s3r.getNameResourceKey(), false);
            if (text == null) {
                text = s3r.getRegionName();
            }

            ((JLabel) c).setText(text);
            return c;
        }
    }
    
    /**
     * Offers every S3Region constant; S3MkdirDialog reads the chosen one through the narrowed
     * getSelectedItem.
     */
    static class S3RegionsCombo extends JComboBox {
        S3RegionsCombo() {
            super(S3Region.values());
            setRenderer(new S3RegionRenderer());
        }
        
        @Override
        public S3Region getSelectedItem() {
            return (S3Region) super.getSelectedItem();
        }
        
    }
    
}
