/*
 * Mirrors memcached operations across two clients. Reads try the first client and fall back to the
 * second. Writes, deletes, touches and counter changes go to the first client and then to the
 * second. Caught failures are logged, not rethrown, and leave the default result of null, false or
 * 0. Both clients must be set through the setters before any call.
 */
package com.velnoto.commons.cache;

import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.exception.MemcachedException;

import org.apache.log4j.Logger;

/**
 *缓存客户端工具类
 *先取缓存1，如果缓存1没有则取缓存2；写操作同时写入两个缓存
 */
public class CacheClient {

	private static Logger log = Logger.getLogger(CacheClient.class);
	/**
	 * Primary client, whose result decides what get, set, add and delete return.
	 */
	private MemcachedClient memcachedClient1;
	/**
	 * Secondary client, read only when the primary yields null and written after every primary
	 * attempt.
	 */
	private MemcachedClient memcachedClient2;
	

	public Object get(String key) {
		Object result = null;
		try {
			result = memcachedClient1.get(key);
		} catch (TimeoutException e) {
			log.error("memcached1 get error.", e);
		} catch (InterruptedException e) {
			log.error("memcached1 get error.",e);
		} catch (MemcachedException e) {
			log.error("memcached1 get error.", e);
		}
		// A null here covers both a miss and a caught primary failure, and either one sends the
		// read to the second client, whose exceptions are logged.
		if (result == null) {
			try{
				result = memcachedClient2.get(key);
			}catch(Exception e){
				log.error("memcached2 get error.", e);
			}
		}
		return result;
	}

	/**
	 * Returns only the first client's outcome. The second write sits in finally, so it runs even
	 * when the first throws, and its own result is ignored.
	 */
	public boolean set(String key, Object value, int expTime) {
		boolean result = false;
		try {
			result = memcachedClient1.set(key, expTime, value);
		} catch (Exception e) {
			log.error("memcached1 set error.", e);
		}finally{
			try {
				memcachedClient2.set(key, expTime, value);
			} catch (Exception e) {
				log.error("memcached2 set error.", e);
			}
		}
		return result;
	}

	/**
	 * Uses expTime 0, which memcached treats as no expiry.
	 */
	public boolean set(String key, Object value){
		return set(key, value, 0);
	}
	
	/**
	 * Same pattern as set, but with add semantics: each server stores the value only where the key
	 * is absent.
	 */
	public boolean add(String key, Object value, int expTime) {
		boolean result = false;
		try {
			result = memcachedClient1.add(key, expTime, value);
		} catch (InterruptedException e) {
			log.error("memcached1 add error.", e);
		} catch (TimeoutException e) {
			log.error("memcached1 add error.", e);
		} catch (MemcachedException e) {
			log.error("memcached1 add error.", e);
		}finally{
			try {
				memcachedClient2.add(key, expTime, value);
			} catch (Exception e) {
				log.error("memcached2 add error.", e);
			}
		}
		return result;
	}

	public boolean delete(String key) {
		boolean result = false;
		try {
			result = memcachedClient1.delete(key);
		} catch (InterruptedException e) {
			log.error("memcached1 delete error.", e);
		} catch (TimeoutException e) {
			log.error("memcached1 delete error.", e);
		} catch (MemcachedException e) {
			log.error("memcached1 delete error.", e);
		}finally{
			try {
				memcachedClient2.delete(key);
			} catch (Exception e) {
				log.error("memcached2 delete error.", e);
			}
		}
		return result;
	}
	
	public void touch(String key, int expTime){
		try {
			memcachedClient1.touch(key, expTime);
		} catch (InterruptedException e) {
			log.error("memcached1 append error.", e);
		} catch (TimeoutException e) {
			log.error("memcached1 append error.", e);
		} catch (MemcachedException e) {
			log.error("memcached1 append error.", e);
		}finally{
			try {
				memcachedClient2.touch(key, expTime);
			} catch (Exception e) {
				log.error("memcached2 append error.", e);
			}
		}
	}
	
	/**
	 * Whenever the second call succeeds, its value overwrites result. The return is therefore the
	 * second counter, else the first, else 0. For example, if the first returns 7 and the second
	 * throws, 7 is returned.
	 */
	public long incr(String key, int increment, int defaultValue) {
		long result = 0;
		try {
			result = memcachedClient1.incr(key, increment, defaultValue);
		} catch (TimeoutException e) {
			log.error("memcached1 incr error.", e);
		} catch (InterruptedException e) {
			log.error("memcached1 incr error.", e);
		} catch (MemcachedException e) {
			log.error("memcached1 incr error.", e);
		}finally{
			try {
				result = memcachedClient2.incr(key, increment, defaultValue);
			} catch (Exception e) {
				log.error("memcached2 incr error.", e);
			}
		}
		return result;
	}
	
	/**
	 * As in incr, the returned count comes from the second client whenever it answers.
	 */
	public long decr(String key, int increment, int defaultValue) {
		long result = 0;
		try{
			result = memcachedClient1.decr(key, increment, defaultValue);
		}catch(TimeoutException e){
			log.error("memcached1 incr error.", e);
		}catch(InterruptedException e){
			log.error("memcached1 incr error.", e);
		}catch(MemcachedException e){
			log.error("memcached1 incr error.", e);
		}finally{
			try {
				result = memcachedClient2.decr(key, increment, defaultValue);
			} catch (Exception e) {
				log.error("memcached2 incr error.", e);
			}
		}
		return result;
	}

	public void setMemcachedClient1(MemcachedClient memcachedClient1) {
		this.memcachedClient1 = memcachedClient1;
	}

	public void setMemcachedClient2(MemcachedClient memcachedClient2) {
		this.memcachedClient2 = memcachedClient2;
	}
}
