/*
 * Spring configuration and sample service showing how an application wires CacheClient and caches
 * annotated methods. Both server clients are beans, and CacheClient is built from those same
 * beans. ItemService keeps items in a HashMap, and its get* bodies count runs, so callers can tell
 * a cache hit from a miss. main walks through the service and the raw CacheClient operations,
 * printing each result.
 */
package com.velnoto.commons.cache.example;

import com.velnoto.commons.cache.BaseVelnotoPojo;
import com.velnoto.commons.cache.CacheClient;
import com.velnoto.commons.cache.aop.Mempojo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * Wires the library as a Spring user would: two memcached clients, a CacheClient given both, and
 * MemcacheInterceptor caching the @Mempojo methods of ItemService. Needs memcached on
 * 127.0.0.1:11211 and 127.0.0.1:11212.
 */
@Configuration
@EnableAspectJAutoProxy
@ComponentScan("com.velnoto.commons.cache.aop")
public class Example {

    @Bean
    public MemcachedClient memcachedClient1() throws IOException {
        // The tests look these beans up by their method names, memcachedClient1 and
        // memcachedClient2.
        return new XMemcachedClientBuilder("127.0.0.1:11211").build();
    }

    @Bean
    public MemcachedClient memcachedClient2() throws IOException {
        return new XMemcachedClientBuilder("127.0.0.1:11212").build();
    }

    @Bean
    public CacheClient cacheClient() throws IOException {
        CacheClient cacheClient = new CacheClient();
        // Spring proxies @Configuration classes, so these calls return the container's singletons
        // rather than new clients; the tests flush and read the same clients CacheClient uses.
        cacheClient.setMemcachedClient1(memcachedClient1());
        cacheClient.setMemcachedClient2(memcachedClient2());
        return cacheClient;
    }

    @Bean
    public ItemService itemService() {
        // It must come from the container to be wrapped by the aspect; an ItemService created with
        // new elsewhere would run uncached.
        return new ItemService();
    }

    public static class Item implements BaseVelnotoPojo {
        private static final long serialVersionUID = 1L;
        public final int id;
        /**
         * Public final fields let the tests read name straight off cached values.
         */
        public final String name;

        public Item(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getMemkey() {
            // The key depends only on id, for example id 1 gives "item.1". Items differing only in
            // name share one key, which is why getSame returns the cached item.
            return "item." + id;
        }

        @Override
        public String toString() {
            return "Item(" + id + ", " + name + ")";
        }
    }

    /** Keeps items in a map; bodyRuns counts how often a get* method body ran. */
    public static class ItemService {
        private final Map<Integer, Item> items = new HashMap<>();
        /**
         * Only get* bodies increment it, so calls served from the cache leave it unchanged.
         */
        private int bodyRuns;

        public int bodyRuns() {
            return bodyRuns;
        }

        @Mempojo("item")
        public Item getItem(int id) {
            bodyRuns++;
            return items.get(id);
        }

        @Mempojo(value = "item", nullsave = true)
        public Item getItemOrNull(int id) {
            bodyRuns++;
            return items.get(id);
        }

        // The pojo argument supplies the key.
        @Mempojo("item")
        public Item getSame(Item item) {
            bodyRuns++;
            return items.get(item.id);
        }

        // Not a pojo: returned, never cached.
        @Mempojo("name")
        public String getName(int id) {
            bodyRuns++;
            // An unknown id yields null rather than throwing.
            return items.containsKey(id) ? items.get(id).name : null;
        }

        @Mempojo("item")
        public Item saveItem(Item item) {
            // It does not count as a body run; the tests expect the returned item to be written to
            // both servers.
            items.put(item.id, item);
            return item;
        }

        // Not a pojo: evicts "item.<id>" so the next get reloads it.
        @Mempojo("item")
        public boolean refresh(int id) {
            return items.containsKey(id);
        }

        @Mempojo("item")
        public Item delItem(int id) {
            // Returns null when the id is absent.
            return items.remove(id);
        }

        @Mempojo("item")
        public boolean delIfThere(int id) {
            // Returns false when nothing was stored; the tests show the key is evicted either way.
            return items.remove(id) != null;
        }

        @Mempojo("item")
        public List<Item> delAll() {
            // Copying before clear() matters: values() is a live view and would be empty after the
            // clear.
            List<Item> all = new ArrayList<>(items.values());
            items.clear();
            return all;
        }
    }

    public static void main(String[] args) {
        // Try-with-resources closes the context on exit, even if a cache call throws.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Example.class)) {
            ItemService service = context.getBean(ItemService.class);
            CacheClient cache = context.getBean(CacheClient.class);
            // Clearing these keys first keeps the output independent of earlier runs; "counter"
            // would otherwise skip its initial value.
            for (String key : new String[] { "item.1", "item.2", "counter" }) {
                System.out.println("delete(" + key + ") -> " + cache.delete(key));
            }
            System.out.println("saveItem -> " + service.saveItem(new Item(1, "apple")) + ", cached: " + cache.get("item.1"));
            System.out.println("refresh(1) -> " + service.refresh(1) + ", cached: " + cache.get("item.1"));
            System.out.println("getItem(1) -> " + service.getItem(1) + ", body runs: " + service.bodyRuns());
            System.out.println("getItem(1) -> " + service.getItem(1) + ", body runs: " + service.bodyRuns());
            System.out.println("getItemOrNull(2) -> " + service.getItemOrNull(2) + ", body runs: " + service.bodyRuns());
            System.out.println("getItemOrNull(2) -> " + service.getItemOrNull(2) + ", body runs: " + service.bodyRuns());
            System.out.println("delItem(1) -> " + service.delItem(1) + ", cached: " + cache.get("item.1"));
            System.out.println("set(k, v) -> " + cache.set("k", "v", 0));
            System.out.println("add(k, w) -> " + cache.add("k", "w", 0) + ", get(k) -> " + cache.get("k"));
            cache.touch("k", 60);
            System.out.println("touch(k, 60); delete(k) -> " + cache.delete("k") + ", get(k) -> " + cache.get("k"));
            // By the trace in the test, these print 10, then 15, then 12.
            System.out.println("incr(counter, 5, 10) -> " + cache.incr("counter", 5, 10));
            System.out.println("incr(counter, 5, 10) -> " + cache.incr("counter", 5, 10));
            System.out.println("decr(counter, 3, 0) -> " + cache.decr("counter", 3, 0));
        }
    }
}
