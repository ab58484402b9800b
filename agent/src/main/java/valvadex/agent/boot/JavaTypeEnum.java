package valvadex.agent.boot;

public enum JavaTypeEnum {
	AP("application"), BT("batch");

	public final String fullName;

	JavaTypeEnum(String fullName) {
		this.fullName = fullName;
	}

	/** The short name of a known type (AP or application), else the type as given. */
	public static String getShortName(String type) {
		for (JavaTypeEnum t : values()) {
			// Case is ignored, so batch, BT and Bt all give BT. null matches nothing and comes
			// back as is.
			if (t.name().equalsIgnoreCase(type) || t.fullName.equalsIgnoreCase(type)) {
				return t.name();
			}
		}
		return type;
	}
}
