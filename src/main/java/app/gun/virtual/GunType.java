package app.gun.virtual;

/**
 * The virtual guns, each one way of choosing the aim; the ordinal indexes every per-gun array,
 * and the label is the name the logs and the status line print.
 */
public enum GunType
{
	RANDOM("random"),
	DRAWN("drawn"),
	PEAK("peak"),
	HEAD_ON("head-on"),
	LINEAR("linear"),
	CIRCULAR("circular"),
	AVERAGED_LINEAR("averaged-linear"),
	ANTI_SURFER("anti-surfer"),
	REFLECT("reflect");

	public final String label;

	GunType(String label)
	{
		this.label = label;
	}

	public static GunType[] all()
	{
		return values();
	}

	/** The gun with this label or constant name, ignoring case; null for any other name. */
	public static GunType fromName(String name)
	{
		for (GunType gun : values())
		{
			if (gun.label.equalsIgnoreCase(name) || gun.name().equalsIgnoreCase(name))
			{
				return gun;
			}
		}
		return null;
	}
}
