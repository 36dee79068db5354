package no.dravivio.client.lang;

/**
 * Translation keys shared by the client's actions and panels; the classes using them name them
 * as "$KEY" strings.
 */
public interface CommonConstants
{
}
