/*
 * Passes an iterator through while recording each batch read with next_n. On close, it stores the
 * recorded rows in the cache under the key, but only if the iterator was exhausted and the key's
 * validity stamp is unchanged since construction.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.cache.CacheMap;
import no.dravivio.common.cache.ValidityStamp;

public class UpdateCacheWrapper extends AxxIteratorWrapper {
  private Collection data = new ArrayList();
  private CacheMap cache;
  private Object key;
  private ValidityStamp startStamp;

  public UpdateCacheWrapper(AxxIterator iter, CacheMap cache, Object cacheKey) {
    super(iter);
    key = cacheKey;
    this.cache = cache;
    // If the stamp changes before close, the collected rows are not stored.
    startStamp = cache.getCurrentStamp(cacheKey);
  }
  
  public void close() {
    boolean update = !super.hasNext();
    super.close();
    
    if (update) {
      ValidityStamp endStamp = cache.getCurrentStamp(key);
      if (startStamp != null && endStamp != null && startStamp.equals(endStamp)) {
	cache.put(key, data, endStamp);
      }
    }
  }
  
  public Object[] next_n(int n) {
    Object[] values = super.next_n(n);
    data.addAll(Arrays.asList(values));
    return values;
  }
}
