/*
 * Adapts a mail connection-type value model to a boolean for a checkbox: NO reads as false, and
 * every other value, null included, reads as true.
 */
package mail;

import com.valrinex.mail.MailServiceConfig;
import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;

class ConnTypeToBooleanConverter extends AbstractConverter {
	private static final long serialVersionUID = 8750675175838064413L;

	ConnTypeToBooleanConverter(ValueModel subject) {
		super(subject);
	}

	@Override
	public Object convertFromSubject(Object subjectValue) {
		if (subjectValue == MailServiceConfig.ConnectionType.NO) {
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}

	@Override
	public void setValue(Object newValue) {
		// Writing collapses the choice to two types: Boolean.TRUE stores TLS__REQUIRED and any
		// other value stores NO.
		subject.setValue(Boolean.TRUE == newValue ? MailServiceConfig.ConnectionType.TLS__REQUIRED
				: MailServiceConfig.ConnectionType.NO);
	}
}
