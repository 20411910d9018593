/*
 * Wraps the trust managers that a TrustManagerFactory builds for a given algorithm and key store
 * as one X509TrustManager. The constructor creates and initializes the factory and keeps its trust
 * managers. Each certificate check and the issuer query then forward to the first X509TrustManager
 * in that array. When the array holds none, the check methods throw CertificateException, while
 * getAcceptedIssuers returns null.
 */
package tools.net;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * AN java.security.cert.X509Certificate TrustManager
 */
public class X509TM implements X509TrustManager
{

	/**
	 * Set once by the constructor and read by every delegating method.
	 */
	private TrustManager[] TrustManagers;

	// Returns the first X509TrustManager built from the key store, or null if there is none.
	private X509TrustManager findX509TrustManager()
	{
		for (int i=0;i<TrustManagers.length;i++)
		{
			if (TrustManagers[i] instanceof X509TrustManager)
			{
				return (X509TrustManager)TrustManagers[i];
			}
		}
		return null;
	}

    public void checkClientTrusted(X509Certificate[] chain, String AuthType) throws CertificateException
	{
		X509TrustManager tm = findX509TrustManager();
		if (tm==null) {throw new CertificateException("No X509TrustManager available.");}
		tm.checkClientTrusted(chain, AuthType);
	}

    public void checkServerTrusted(X509Certificate[] chain, String AuthType) throws CertificateException
	{
		X509TrustManager tm = findX509TrustManager();
		if (tm==null) {throw new CertificateException("No X509TrustManager available.");}
		tm.checkServerTrusted(chain, AuthType);
	}

    public X509Certificate[] getAcceptedIssuers()
	{
		// Same scan as findX509TrustManager, but it reports absence as null instead of an
		// exception.
		for (int i=0;i<TrustManagers.length;i++)
		{
			if (TrustManagers[i] instanceof X509TrustManager)
			{
				return ((X509TrustManager)TrustManagers[i]).getAcceptedIssuers();
			}
		}
		return null;
	}

	/**
	 * @param algo java.lang.String
	 * @param ks java.security.KeyStore
	 * @exception Exception
	 */
	public X509TM(String algo,KeyStore ks) throws Exception
	{
        TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(algo);
        // init has to run before getTrustManagers, which throws IllegalStateException on a factory
        // that is not initialized.
        tmfactory.init(ks);
		TrustManagers = tmfactory.getTrustManagers();
	}

}
