/*
 * Server tab of the configuration dialog, having no sub-items, so it reports one fixed item name.
 */
package configurator;

import javax.swing.JPanel;

public class ServerSectionPanel extends JPanel implements Section {

	private static final long serialVersionUID = -9030589357455604964L;

	@Override
	public boolean contains(String pItemName) {
		// Always false, so promptToSave recognises this section by identity.
		return false;
	}

	@Override
	public SectionE getSection() {
		return SectionE.SERVER;
	}

	@Override
	public String getSelectedItemName() {
		return Messages.getString("ServerSectionPanel.selected-entity.name");
	}

	@Override
	public String getTitle() {
		return Messages.getString("ServerSectionPanel.server.tab.title");
	}

}
