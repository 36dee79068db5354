package no.dravivio.common.lang;

import java.util.Locale;

import javax.swing.ImageIcon;

import no.dravivio.common.resource.ResourceService;

/**
 * This class represents a local.
 * It contains an instance of the {@link Locale} object and also
 * an icon, that should unambiguous describes the local.
 */
public class AxxLocale 
{
	/**
	 * The locale.
	 */
	private Locale locale;
	/**
	 * The String shown to the user.
	 */
	private String visibleName;
	/**
	 * The icon that represents  the local.
	 */
	private ImageIcon icon;
	

	/**
	 * Creates a new instance of <code>AxxLocale</code>.
	 * 
	 * @param 	locale		Four values: the visible name, the language, the country
	 * 						and the icon.
	 */
	public AxxLocale(String[] locale)
	{
		// The array must hold at least four entries, in the order visible name, language, country,
		// icon. A shorter array throws before any field is set.
		this(locale[0], locale[1], locale[2], locale[3]);
	}
	
	/**
	 * Creates a new instance of <code>AxxLocale</code>.
	 * 
	 * @param 	visible			The String shown to the user.
	 * @param 	language		The language.
	 * @param 	country			The country.
	 * @param 	icon			The icon that represents the local.
	 */
	public AxxLocale(String visible, String language, String country, String icon)
	{
		visibleName = visible;
		// The icon is looked up through ResourceService when the locale is built, so that service
		// must be available before any AxxLocale is created.
		this.icon = ResourceService.getInstance().getImage(icon);
		locale = new Locale(language, country);
	}
	
	/**
	 * Retrieve the name of the local.
	 * 
	 * @return					The visible name of the local.
	 */
	public String getVisibleName()
	{
		return visibleName;
	}
	
	/**
	 * Returns the species {@link Locale} object.
	 * 
	 * @return 					The species {@link Locale} object.
	 */
	public Locale getLocale()
	{
		return locale;
	}
	
	/**
	 * The species {@link ImageIcon} that uniquely identifies
	 * this local.
	 * 
	 * @return					The icon that represents the local.
	 */
	public ImageIcon getIcon()
	{
		return icon;
	}
}
