/*
 * Aspect around Mempojo-annotated methods, routed by method name. get* reads through the cache,
 * del* removes entries after the call, and other methods refresh or invalidate after the call.
 * Keys come from the annotation value plus the arguments, or from a pojo argument's own key. All
 * entries are written with expiry 0.
 */
package com.velnoto.commons.cache.aop;

import com.velnoto.commons.cache.BaseVelnotoPojo;
import com.velnoto.commons.cache.CacheClient;
import com.velnoto.commons.cache.NullVelnotoPojo;

import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 缓存带有@Mempojo注解方法的返回结果
 *
 */
@Aspect
@Component
@Order(value = 1)
public class MemcacheInterceptor {
    Logger log = LoggerFactory.getLogger(MemcacheInterceptor.class);

    @Autowired
    private CacheClient cacheClient;

    /**
     * The key starts as the annotation value, with "." and each argument appended in order. The
     * first BaseVelnotoPojo argument replaces it with that pojo's own key. For example, value "a"
     * with args (5, "x") gives "a.5.x".
     */
    @Around("@annotation(mempojo) && execution(public * *.get*(..))")
    public Object handleGet(ProceedingJoinPoint pjp, Mempojo mempojo) throws Throwable {
        Object[] args = pjp.getArgs();
        Object target = null;
        String memkey = mempojo.value();
        // A null argument appends the text "null", so value "a" with args (null) gives "a.null".
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof BaseVelnotoPojo) {
                BaseVelnotoPojo pojo = (BaseVelnotoPojo) args[i];
                memkey = pojo.getMemkey();
                target = cacheClient.get(memkey);
                break;
            } else {
                memkey += ("." + args[i]);
            }
        }
        target = cacheClient.get(memkey);

        log.debug("尝试从内存中获取对象：" + memkey);
        // On a miss the real method runs. A pojo result is stored under its own getMemkey, which
        // may differ from the lookup key. A null result is stored as the placeholder under the
        // lookup key, but only when nullsave is set.
        if (target == null) {
            target = pjp.proceed();
            if (target instanceof BaseVelnotoPojo) {
                log.debug("设置对象："+((BaseVelnotoPojo)target).getMemkey());
                cacheClient.set(((BaseVelnotoPojo) target).getMemkey(), target, 0);
            } else if (target == null) {
                if (mempojo.nullsave()) {
                    target = NullVelnotoPojo.getInstance();
                    log.debug("设置对象为空："+memkey);
                    cacheClient.set(memkey, target, 0);
                }
            } else {
                // Any other non-null result is returned without being cached.
                log.error("此方法的返回对象不是BaseVelnotoPojo类型:" + pjp.getSignature());
            }
        }

        // The placeholder, whether just stored or read from the cache, becomes null for the
        // caller.
        if (target instanceof NullVelnotoPojo) {
            target = null;
        }

        return target;
    }

    @Around("@annotation(mempojo) && !execution(public * *.get*(..)) && !execution(public * *.del*(..))")
    public Object handleUpdate(ProceedingJoinPoint pjp, Mempojo mempojo) throws Throwable {

        log.debug("handleUpdate");
        // Runs the method first, so a thrown exception skips every cache call.
        Object target = pjp.proceed();
        // A pojo result overwrites its entry. Any other result, including null, deletes the key
        // built from the arguments, so the next get reloads it.
        if (target instanceof BaseVelnotoPojo) {
            log.debug("设置对象："+((BaseVelnotoPojo)target).getMemkey());
            cacheClient.set(((BaseVelnotoPojo) target).getMemkey(), target, 0);
            log.debug("update:" + ((BaseVelnotoPojo) target).getMemkey());
        } else {
            Object[] args = pjp.getArgs();
            String memkey = mempojo.value();
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof BaseVelnotoPojo) {
                    memkey = ((BaseVelnotoPojo) args[i]).getMemkey();
                    break;
                } else {
                    memkey += ("." + args[i]);
                }
            }
            cacheClient.delete(memkey);
            log.error("此方法的返回对象不是BaseVelnotoPojo类型:" + pjp.getSignature());
        }

        return target;

    }

    @Around("@annotation(mempojo) && execution(public * *.del*(..))")
    public Object handleDel(ProceedingJoinPoint pjp, Mempojo mempojo) throws Throwable {
        // Cache deletions happen only after the method returns normally: first the argument key,
        // then the keys of the returned value.
        Object target = pjp.proceed();
        Object[] args = pjp.getArgs();
        String memkey = mempojo.value();
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof BaseVelnotoPojo) {
                memkey = ((BaseVelnotoPojo) args[i]).getMemkey();
                break;
            } else {
                memkey += ("." + args[i]);
            }
        }
        cacheClient.delete(memkey);
        if (target != null) {
            if (target instanceof BaseVelnotoPojo) {
                cacheClient.delete(((BaseVelnotoPojo) target).getMemkey());
            } else if (target instanceof List) {
                // Under erasure this cast cannot fail. A non-pojo element throws inside the loop
                // instead, and the exception is caught and logged, ending the loop.
                try {
                    List<BaseVelnotoPojo> targets = (List<BaseVelnotoPojo>) target;
                    for (BaseVelnotoPojo baseVelnotoPojo : targets) {
                        cacheClient.delete(baseVelnotoPojo.getMemkey());
                    }
                } catch (Exception e) {
                    log.error("删除返回数值异常", e);
                }
            }
        }
        log.debug("aop delete:" + memkey);
        return target;
    }
}
