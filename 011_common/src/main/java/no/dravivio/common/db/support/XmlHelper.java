package no.dravivio.common.db.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.db.xmldb.AxxResourceIterator;

import org.w3c.dom.Node;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.BinaryResource;
import org.xmldb.api.modules.XMLResource;

/** Helper class for encapsulating operations involving the
 * xmldb headaches.
 */
public final class XmlHelper {
    private static Logger cat=Logger.getLogger("common.db.fw.XmlHelper");
    /**
     * Created lazily and shared by all callers, so digest calls synchronize on it.
     */
    private static MessageDigest digester=null;

    private static final String DIGEST_ALG="MD5";

    /** Performs a serialization of a <code>ResourceSet</code> to a <code>String</code>.
     * @param rs	The <code>ResouceSet</code> to serialize.
     * @return		The <code>String</code> representation.
     * @throws XMLDBException
     */
    public static String resourceSetToString(ResourceSet rs) throws XMLDBException {
        // Non-XML resources are cast to BinaryResource, and only their id is written. For XML
        // contents <a/> and <b/> the result is
        // <resource-set><resource><a/></resource><resource><b/></resource></resource-set>.
        String rc=null;

        ResourceIterator ri=rs.getIterator();
        int cnt=0;
        while(ri.hasMoreResources()) {
            if(0==cnt) {
                rc="<resource-set>";
            }
            Resource res=ri.nextResource();
            cnt++;

            if(res instanceof XMLResource) {
                rc+="<resource>"+((XMLResource)res).getContent()+"</resource>";
            }
            else {
                rc+="<resource>"+"Binary resource: "+((BinaryResource)res).getId()+"</resource>";
            }
        }

        // an empty set still needs its opening tag
        if(0==cnt) {
            rc="<resource-set>";
        }

        rc+="</resource-set>";

        return rc;
    }

    /**
     * Returns null when serialization fails; the error is logged. The output is indented XML.
     */
    public static String domToString(Node node) {
        String rc=null;

        try {
            Transformer tr=TransformerFactory.newInstance().newTransformer();
            tr.setOutputProperty(OutputKeys.INDENT, "yes");
            tr.setOutputProperty(OutputKeys.METHOD, "xml");

            StringWriter writer=new StringWriter();
            tr.transform(new DOMSource(node), new StreamResult(writer));

            StringBuffer buff=writer.getBuffer();

            String result=buff.toString();

            rc=result.toString();
        }
        catch(TransformerConfigurationException e) {
            cat.error("Failed serializing dom", e);
        }
        catch(TransformerFactoryConfigurationError e) {
            cat.error("Failed serializing dom", e);
        }
        catch(TransformerException e) {
            cat.error("Failed serializing dom", e);
        }

        return rc;
    }

    /** Initializes the MessageDigest algorithm used
     * to guarantee the consistency of data.
     */
    private static synchronized void initDigester() {
        // If MD5 is unavailable the digester stays null, and the next call tries again.
        if(null==digester) {
            try {
                digester=MessageDigest.getInstance(DIGEST_ALG);
            }
            catch(NoSuchAlgorithmException e) {
                cat.error("Unable to initialize message digester!\n"+
                        "Cannot guarantee the consistency of mirrored data.", e);
            }
        }
    }

    public static final String getDigestAlgorithm() {
        return DIGEST_ALG;
    }

    /** Convenience method for converting a String into a hash value.
     * @param xml  The <code>String</code> to convert.
     * @return     The <code>byte[]</code> hash value of the given <code>String</code>.
     */
    public static byte[] getDigest(String xml) {
        // Returns an empty array when xml is null or no digester exists. The bytes come from the
        // platform default charset, so digests match only between runs with the same default
        // encoding.
        byte[] rc=new byte[0];
        initDigester();

        if(null!=digester && null!=xml) {
            byte[] content=xml.getBytes();
            rc=getDigest(content);
        }

        return rc;
    }

    /** Creates a hash value for a given array of bytes.
     * @param bytes  The array of bytes.
     * @return   The array of bytes representing the hash value.
     */
    public static byte[] getDigest(byte[] bytes) {
        byte[] rc=null;
        initDigester();

        // digest() also resets the digester, so successive calls are independent.
        synchronized(digester) {
            rc=digester.digest(bytes);
        }

        return rc;
    }

    /** Writes any <code>Object</code> to an array of bytes.
     * <p>This is used to convert a graph of Objects to a hash value.</p>
     * @param item   The <code>Object</code> or graph of objects to write to a byte array.
     * @return     An array of bytes representing the graph of objects.
     * @throws IOException   Thrown on problems performing the serialization.
     */
    public static byte[] objectToBytes(Object item) throws IOException {
        // The item and everything reachable from it must be Serializable, otherwise writeObject
        // throws.
        byte[] rc=null;
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        ObjectOutputStream oos=new ObjectOutputStream(baos);
        oos.writeObject(item);
        rc=baos.toByteArray();

        return rc;
    }

    /** Converts an iterator of resource sets into a readable String.
     */
    public static String iteratorToString(AxxIterator ait) throws XMLDBException {
        String rc=null;
        ResourceSet[] sets=null;
        List l=iteratorsToList(ait);
        sets=new ResourceSet[l.size()];
        l.toArray(sets);

        StringBuffer sb=new StringBuffer();
        // Every set, including the last, is followed by a newline. With no sets the result is an
        // empty string.
        for(int i=0; i<sets.length; i++) {
            ResourceSet set=sets[i];
            String s=resourceSetToString(set);
            sb.append(s);

            if(i<sets.length) {
                sb.append("\n");
            }
        }
        rc=sb.toString();

        return rc;

    }

    /**
     * Flattens chained iterators recursively in order. Unsupported iterator types are logged and
     * contribute no sets.
     */
    private static List iteratorsToList(AxxIterator it) {
        List rc=new ArrayList();

        if(it instanceof AxxResourceIterator) {
            ResourceSet set=((AxxResourceIterator)it).getResourceSet();
            rc.add(set);
        }
        else if(it instanceof ChainedAxxIterator) {
            ChainedAxxIterator chain=(ChainedAxxIterator)it;
            Collection iters=chain.getIterators();
            Iterator itit=iters.iterator();
            while(itit.hasNext()) {
                List tmp=iteratorsToList((AxxIterator)itit.next());
                rc.addAll(tmp);
            }
        }
        else {
            cat.error("iteratorsToList(): Cannot handle iterator '"+it.getClass().getName()+"'");
        }

        return rc;
    }
}
