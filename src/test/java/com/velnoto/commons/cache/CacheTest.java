/*
 * Exercises CacheClient's pairing of two memcached servers and the annotation-driven caching of
 * ItemService against live servers. Each test builds a fresh Spring context from Example, flushes
 * both servers, and also holds a client for a port with no server behind it. Assertions go through
 * CacheClient or the service first, then read the raw clients to see which server holds what.
 * cacheClient() builds extra CacheClients outside Spring so a live server can be paired with the
 * dead one, to check fallback and failure results.
 */
package com.velnoto.commons.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnoto.commons.cache.example.Example;
import com.velnoto.commons.cache.example.Example.Item;
import com.velnoto.commons.cache.example.Example.ItemService;

import java.util.List;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs against the two memcached servers of the example; a client for a port where nothing
 * listens stands for an unreachable cache.
 */
public class CacheTest {
    /**
     * Owns both memcached clients and the proxied service; stop() closes it after each test.
     */
    private AnnotationConfigApplicationContext context;
    private MemcachedClient one;
    private MemcachedClient two;
    private MemcachedClient dead;
    private CacheClient cache;
    private ItemService service;

    @Before
    public void start() throws Exception {
        context = new AnnotationConfigApplicationContext(Example.class);
        one = context.getBean("memcachedClient1", MemcachedClient.class);
        two = context.getBean("memcachedClient2", MemcachedClient.class);
        // Built outside the context, so stop() must shut it down itself.
        dead = new XMemcachedClientBuilder("127.0.0.1:11219").build();
        cache = context.getBean(CacheClient.class);
        service = context.getBean(ItemService.class);
        // Flushing both servers keeps keys from earlier tests or runs out of every assertion
        // below.
        one.flushAll();
        two.flushAll();
    }

    @After
    public void stop() throws Exception {
        context.close();
        dead.shutdown();
    }

    /**
     * Hand-wired like Example.cacheClient(), but lets a test put the dead client in either slot.
     */
    private static CacheClient cacheClient(MemcachedClient first, MemcachedClient second) {
        CacheClient cacheClient = new CacheClient();
        cacheClient.setMemcachedClient1(first);
        cacheClient.setMemcachedClient2(second);
        return cacheClient;
    }

    @Test
    public void getReadsCache1ThenFallsBackToCache2() throws Exception {
        // Only server two holds "a", so get falls back to it; once server one holds "one", that
        // value wins; with the dead client first, two's value still comes back; a key on neither
        // server gives null.
        two.set("a", 0, "two");
        assertEquals("two", cache.get("a"));
        one.set("a", 0, "one");
        assertEquals("one", cache.get("a"));
        assertEquals("two", cacheClient(dead, two).get("a"));
        assertNull(cache.get("b"));
    }

    @Test
    public void setWritesBothCachesAndAddKeepsExistingValue() throws Exception {
        // set reports true when both servers take the write, and add reports false because "a"
        // already exists. With the dead client first, set reports false yet server two is still
        // written.
        assertTrue(cache.set("a", "v", 0));
        assertFalse(cache.add("a", "w", 0));
        assertEquals("v", one.get("a"));
        assertEquals("v", two.get("a"));
        assertFalse(cacheClient(dead, two).set("b", "v", 0));
        assertEquals("v", two.get("b"));
    }

    @Test
    public void deleteRemovesFromBothCaches() throws Exception {
        cache.set("a", "v", 0);
        assertTrue(cache.delete("a"));
        assertNull(one.get("a"));
        assertNull(two.get("a"));
    }

    @Test
    public void touchResetsExpiryInBothCaches() throws Exception {
        cache.set("a", "v", 0);
        cache.set("b", "v", 0);
        // Only "a" gets a one-second expiry; the three-second sleep outlasts it, while "b", stored
        // with expiry 0, stays on both servers.
        cache.touch("a", 1);
        Thread.sleep(3000);
        assertNull(one.get("a"));
        assertNull(two.get("a"));
        assertEquals("v", one.get("b"));
        assertEquals("v", two.get("b"));
    }

    @Test
    public void incrAndDecrReturnCache2Value() throws Exception {
        // "n" is missing, so incr stores the initial 10; the next incr adds 5 to give 15, and decr
        // 3 gives 12. For "m" the servers start at 100 and 20, and results 21 and 19 show the
        // value is taken from server two. With both servers dead, the result is 0.
        assertEquals(10, cache.incr("n", 5, 10));
        assertEquals(15, cache.incr("n", 5, 10));
        assertEquals(12, cache.decr("n", 3, 0));
        one.incr("m", 0, 100);
        two.incr("m", 0, 20);
        assertEquals(21, cache.incr("m", 1, 0));
        assertEquals(19, cache.decr("m", 2, 0));
        assertEquals(0, cacheClient(dead, dead).incr("n", 5, 10));
        assertEquals(0, cacheClient(dead, dead).decr("n", 5, 10));
    }

    @Test
    public void getMethodsAreCached() throws Exception {
        // saveItem writes item.1 to the cache, so both flushes are needed to make the first
        // getItem a miss.
        service.saveItem(new Item(1, "apple"));
        one.flushAll();
        two.flushAll();
        assertEquals("apple", service.getItem(1).name);
        assertEquals("apple", service.getItem(1).name);
        assertEquals(1, service.bodyRuns());
        assertEquals("apple", ((Item) one.get("item.1")).name);
        // The Item argument's key is item.1, so the cached "apple" comes back instead of running
        // the body for "other".
        assertEquals("apple", service.getSame(new Item(1, "other")).name);
        assertEquals(1, service.bodyRuns());

        // Counts trace the rules: nullsave caches the null for item 2 (runs 1→2, not 3); without
        // it, getItem(3) runs twice (→4); String results are never stored, so getName runs twice
        // (→6).
        assertNull(service.getItemOrNull(2));
        assertNull(service.getItemOrNull(2));
        assertEquals(2, service.bodyRuns());
        service.getItem(3);
        service.getItem(3);
        assertEquals(4, service.bodyRuns());
        assertEquals("apple", service.getName(1));
        assertEquals("apple", service.getName(1));
        assertEquals(6, service.bodyRuns());
        assertNull(cache.get("name.1"));
    }

    @Test
    public void otherMethodsUpdateOrEvict() throws Exception {
        // The returned pojo lands on both servers under its own key; refresh returns a boolean and
        // evicts that key.
        service.saveItem(new Item(1, "apple"));
        assertEquals("apple", ((Item) one.get("item.1")).name);
        assertEquals("apple", ((Item) two.get("item.1")).name);
        assertTrue(service.refresh(1));
        assertNull(cache.get("item.1"));
    }

    @Test
    public void delMethodsEvictAndReturnResult() throws Exception {
        service.saveItem(new Item(1, "apple"));
        // delItem returns the removed item and evicts its key, and delAll evicts the key of each
        // item in the list it returns.
        assertEquals("apple", service.delItem(1).name);
        assertNull(cache.get("item.1"));

        service.saveItem(new Item(2, "pear"));
        service.saveItem(new Item(3, "fig"));
        List<Item> all = service.delAll();
        assertEquals(2, all.size());
        assertNull(cache.get("item.2"));
        assertNull(cache.get("item.3"));

        // The stale value is written straight to the cache; delIfThere still evicts it even though
        // it returns false.
        cache.set("item.4", "stale", 0);
        assertFalse(service.delIfThere(4));
        assertNull(cache.get("item.4"));
    }
}
