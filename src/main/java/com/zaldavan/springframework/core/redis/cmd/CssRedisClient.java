/*
 * Exposes Redis hash, string, set, key, list, script and pub/sub commands over a JedisPool. Data
 * commands go through execute, which borrows a connection, runs one lambda on it and closes it, so
 * no connection is held between calls. Most commands come in pairs: a byte[] overload passes
 * arguments straight to Jedis, and a String overload turns arguments into UTF-8 bytes with encode,
 * encodes or encodeMap and turns replies back with decode or decodes. Subscriptions instead attach
 * a pooled connection to the MessageListener, which keeps it after the call returns.
 */
package com.zaldavan.springframework.core.redis.cmd;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * One object implements all seven command interfaces, so every interface view of it shares the
 * same pool and helpers.
 */
public class CssRedisClient implements CssRedisStringCommands, CssRedisSetCommands, CssRedisKeyCommands,
        CssRedisHashCommands, CssRedisListCommands, CssRedisScriptCommands, CssRedisPubsubCommands {

    /**
     * This pool is the client's only state; each execute call borrows and returns its own
     * connection from it.
     */
    private final JedisPool pool;

    /**
     * The pool is stored as given and is not checked, so a null pool first fails when a command
     * calls getResource.
     */
    public CssRedisClient(JedisPool pool) {
        this.pool = pool;
    }

    /**
     * Each accessor returns this same instance typed as one interface, so commands issued through
     * different views still share one pool.
     */
    public CssRedisHashCommands getHashCommands() {
        return this;
    }

    public CssRedisKeyCommands getKeyCommands() {
        return this;
    }

    public CssRedisListCommands getListCommands() {
        return this;
    }

    public CssRedisSetCommands getSetCommands() {
        return this;
    }

    public CssRedisStringCommands getStringCommands() {
        return this;
    }

    /**
     * Borrows a connection, runs cmd on it and closes it in finally, so the connection goes back
     * to the pool even when cmd throws. Exceptions from the pool or the command reach the caller
     * unchanged. The command's value is returned only after close has run.
     */
    private <V> V execute(ExecuteCmd<V> cmd) {
        Jedis c = null;
        try {
            c = pool.getResource();
            return cmd.call(c);
        } finally {
            // If getResource throws, c is still null, so the finally block skips close and only
            // the pool's exception propagates.
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public Long hSet(byte[] key, byte[] field, byte[] value) {
        return execute((j) -> j.hset(key, field, value));
    }

    @Override
    public Long hSet(String key, String field, String value) {
        // The key, field and value are each encoded as UTF-8; a null argument becomes a null array
        // and is passed on to Jedis as is.
        return execute((j) -> j.hset(encode(key), encode(field), encode(value)));
    }

    @Override
    public Long hSetNX(byte[] key, byte[] field, byte[] value) {
        return execute((j) -> j.hsetnx(key, field, value));
    }

    @Override
    public Long hSetNX(String key, String field, String value) {
        return execute((j) -> j.hsetnx(encode(key), encode(field), encode(value)));
    }

    @Override
    public byte[] hGet(byte[] key, byte[] field) {
        return execute((j) -> j.hget(key, field));
    }

    @Override
    public String hGet(String key, String field) {
        // A missing field comes back as a null array, which decode turns into a null String
        // instead of failing.
        return execute((j) -> decode(j.hget(encode(key), encode(field))));
    }

    @Override
    public List<byte[]> hMGet(byte[] key, byte[]... fields) {
        return execute((j) -> j.hmget(key, fields));
    }

    @Override
    public List<String> hMGet(String key, String... fields) {
        // The reply keeps the order of fields, and decodes keeps null entries, so fields a and b
        // with only a present give [value of a, null].
        return execute((j) -> decodes(j.hmget(encode(key), encodes(fields))));
    }

    @Override
    public void hMSet(byte[] key, Map<byte[], byte[]> hashes) {
        // The lambda returns null only because execute needs a value; the command's reply is
        // dropped and the method is void.
        execute((j) -> {
            j.hmset(key, hashes);
            return null;
        });
    }

    @Override
    public void hMSet(String key, Map<String, String> hashes) {
        execute((j) -> {
            // encodeMap converts every entry to UTF-8 bytes; a null map becomes null and is handed
            // to Jedis unchanged.
            j.hmset(encode(key), encodeMap(hashes));
            return null;
        });
    }

    @Override
    public Long hIncrBy(byte[] key, byte[] field, long delta) {
        return execute((j) -> j.hincrBy(key, field, delta));
    }

    @Override
    public Long hIncrBy(String key, String field, long delta) {
        return execute((j) -> j.hincrBy(encode(key), encode(field), delta));
    }

    @Override
    public Double hIncrBy(byte[] key, byte[] field, double delta) {
        return execute((j) -> j.hincrByFloat(key, field, delta));
    }

    @Override
    public Double hIncrBy(String key, String field, double delta) {
        return execute((j) -> j.hincrByFloat(encode(key), encode(field), delta));
    }

    @Override
    public Boolean hExists(byte[] key, byte[] field) {
        return execute((j) -> j.hexists(key, field));
    }

    @Override
    public Boolean hExists(String key, String field) {
        return execute((j) -> j.hexists(encode(key), encode(field)));
    }

    @Override
    public Long hDel(byte[] key, byte[]... fields) {
        return execute((j) -> j.hdel(key, fields));
    }

    @Override
    public Long hDel(String key, String... fields) {
        return execute((j) -> j.hdel(encode(key), encodes(fields)));
    }

    @Override
    public Long hLen(byte[] key) {
        return execute((j) -> j.hlen(key));
    }

    @Override
    public Long hLen(String key) {
        return execute(conn -> conn.hlen(encode(key)));
    }

    @Override
    public Set<byte[]> hKeys(byte[] key) {
        return execute(conn -> conn.hkeys(key));
    }

    @Override
    public Set<String> hKeys(String key) {
        // hkeys returns Set<byte[]>, so the decode(Set) overload is chosen and the result is an
        // unordered HashSet of strings.
        return execute(conn -> decode(conn.hkeys(encode(key))));
    }

    @Override
    public List<byte[]> hVals(byte[] key) {
        return execute(conn -> conn.hvals(key));
    }

    @Override
    public List<String> hVals(String key) {
        return execute(conn -> decode(conn.hvals(encode(key))));
    }

    @Override
    public Map<byte[], byte[]> hGetAll(byte[] key) {
        return execute(conn -> conn.hgetAll(key));
    }

    @Override
    public Map<String, String> hGetAll(String key) {
        // decode(Map) rebuilds the reply as a HashMap of strings, so the order Redis returned
        // fields in is not kept.
        return execute(conn -> decode(conn.hgetAll(encode(key))));
    }

    @Override
    public CssRedisScanResult<Map.Entry<String, String>> hScan(String key, String cursor) {
        return execute(c -> {
            ScanResult<Map.Entry<String, String>> res = c.hscan(key, cursor);
            return new CssRedisScanResult<>(res.getCursorAsBytes(), res.getResult());
        });

    }

    @Override
    public CssRedisScanResult<Map.Entry<byte[], byte[]>> hScan(byte[] key, byte[] cursor) {
        return execute(c -> {
            ScanResult<Map.Entry<byte[], byte[]>> res = c.hscan(key, cursor);
            return new CssRedisScanResult<>(res.getCursorAsBytes(), res.getResult());
        });
    }

    @Override
    public CssRedisScanResult<Map.Entry<String, String>> hScan(String key, String cursor, String pattern, int count) {
        return execute(c -> {
            ScanParams params = new ScanParams();
            // The count is always sent, whatever its value, and Redis treats it as a hint for how
            // much work one call does, not as an exact page size.
            params.count(count);
            // MATCH is added only for a non-null pattern, so a null pattern scans every field.
            if (pattern != null) {
                params.match(pattern);
            }
            ScanResult<Map.Entry<String, String>> res = c.hscan(key, cursor, params);
            return new CssRedisScanResult<>(res.getCursorAsBytes(), res.getResult());
        });
    }

    @Override
    public CssRedisScanResult<Map.Entry<byte[], byte[]>> hScan(byte[] key, byte[] cursor, String pattern, int count) {
        return execute(c -> {
            ScanParams params = new ScanParams();
            params.count(count);
            if (pattern != null) {
                params.match(pattern);
            }
            ScanResult<Map.Entry<byte[], byte[]>> res = c.hscan(key, cursor, params);
            return new CssRedisScanResult<>(res.getCursorAsBytes(), res.getResult());
        });
    }

    @Override
    public byte[] get(byte[] key) {
        return execute(conn -> conn.get(key));
    }

    @Override
    public String get(String key) {
        return execute(conn -> decode(conn.get(encode(key))));
    }

    @Override
    public byte[] getSet(byte[] key, byte[] value) {
        return execute(conn -> conn.getSet(key, value));
    }

    @Override
    public String getSet(String key, String value) {
        return execute(conn -> decode(conn.getSet(encode(key), encode(value))));
    }

    @Override
    public List<byte[]> mGet(byte[]... keys) {
        return execute(conn -> conn.mget(keys));
    }

    @Override
    public List<String> mGet(String... keys) {
        return execute(conn -> decode(conn.mget(encodes(keys))));
    }

    @Override
    public String set(byte[] key, byte[] value) {
        return execute(conn -> conn.set(key, value));
    }

    @Override
    public String set(String key, String value) {
        // Encodes key and value and returns the status reply Redis sends for SET.
        return execute(conn -> conn.set(encode(key), encode(value)));
    }

    @Override
    public String set(byte[] key, byte[] value, int expSeconds) {
        // Reorders the arguments for setEx: set(k, v, 60) becomes setEx(k, 60, v), a SETEX with a
        // 60 second lifetime.
        return setEx(key, expSeconds, value);
    }

    @Override
    public String set(String key, String value, int expSeconds) {
        // Goes through the String setEx, so encoding happens there.
        return setEx(key, expSeconds, value);
    }

    @Override
    public Long setNX(byte[] key, byte[] value) {
        return execute(conn -> conn.setnx(key, value));
    }

    @Override
    public Long setNX(String key, String value) {
        return execute(conn -> conn.setnx(encode(key), encode(value)));
    }

    @Override
    public String setEx(byte[] key, int seconds, byte[] value) {
        return execute(conn -> conn.setex(key, seconds, value));
    }


    @Override
    public String setEx(String key, int seconds, String value) {
        return execute(conn -> conn.setex(encode(key), seconds, encode(value)));
    }

    @Override
    public String pSetEx(byte[] key, long milliseconds, byte[] value) {
        // Same as setEx but the lifetime is in milliseconds.
        return execute(conn -> conn.psetex(key, milliseconds, value));
    }

    @Override
    public String pSetEx(String key, long milliseconds, String value) {
        return execute(conn -> conn.psetex(encode(key), milliseconds, encode(value)));
    }

    @Override
    public String mSet(Map<byte[], byte[]> tuple) {
        return execute(conn -> {
            List<byte[]> kvs = new ArrayList<>();
            tuple.forEach((k, v) -> {
                kvs.add(k);
                kvs.add(v);
            });
            // toArray with a zero-length array lets the list size the result, which is twice the
            // map size.
            return conn.mset(kvs.toArray(new byte[0][]));
        });
    }

    @Override
    public Long mSetNX(Map<byte[], byte[]> tuple) {
        return execute(conn -> {
            List<byte[]> kvs = new ArrayList<>();
            tuple.forEach((k, v) -> {
                kvs.add(k);
                kvs.add(v);
            });
            return conn.msetnx(kvs.toArray(new byte[0][]));
        });
    }

    @Override
    public Long incr(byte[] key) {
        return execute(conn -> conn.incr(key));
    }

    @Override
    public Long incr(String key) {
        return execute(conn -> conn.incr(encode(key)));
    }

    @Override
    public Long incrBy(byte[] key, long value) {
        return execute(conn -> conn.incrBy(key, value));
    }

    @Override
    public Long incrBy(String key, long value) {
        return execute(conn -> conn.incrBy(encode(key), value));
    }

    @Override
    public Double incrBy(byte[] key, double value) {
        return execute(conn -> conn.incrByFloat(key, value));
    }

    @Override
    public Double incrBy(String key, double value) {
        return execute(conn -> conn.incrByFloat(encode(key), value));
    }

    @Override
    public Long decr(byte[] key) {
        return execute(conn -> conn.decr(key));
    }

    @Override
    public Long decr(String key) {
        return execute(conn -> conn.decr(encode(key)));
    }

    @Override
    public Long decrBy(byte[] key, long value) {
        return execute(conn -> conn.decrBy(key, value));
    }

    @Override
    public Long decrBy(String key, long value) {
        return execute(conn -> conn.decrBy(encode(key), value));
    }

    @Override
    public Long append(byte[] key, byte[] value) {
        return execute(conn -> conn.append(key, value));
    }

    @Override
    public Long append(String key, String value) {
        return execute(conn -> conn.append(encode(key), encode(value)));
    }

    @Override
    public Long strLen(byte[] key) {
        return execute(conn -> conn.strlen(key));
    }

    @Override
    public Long strLen(String key) {
        return execute(conn -> conn.strlen(encode(key)));
    }

    @Override
    public Long sAdd(byte[] key, byte[]... values) {
        return execute(conn -> conn.sadd(key, values));
    }

    @Override
    public Long sAdd(String key, String... values) {
        return execute(conn -> conn.sadd(encode(key), encodes(values)));
    }

    @Override
    public Long sRem(byte[] key, byte[]... values) {
        return execute(conn -> conn.srem(key, values));
    }

    @Override
    public Long sRem(String key, String... values) {
        return execute(conn -> conn.srem(encode(key), encodes(values)));
    }

    @Override
    public byte[] sPop(byte[] key) {
        return execute(conn -> conn.spop(key));
    }

    @Override
    public String sPop(String key) {
        return execute(conn -> decode(conn.spop(encode(key))));
    }

    @Override
    public Set<byte[]> sPop(byte[] key, long count) {
        return execute(conn -> conn.spop(key, count));
    }

    @Override
    public Set<String> sPop(String key, long count) {
        // Uses decode(Set), which behaves the same as decodes(Set).
        return execute(conn -> decode(conn.spop(encode(key), count)));
    }

    @Override
    public Long sMove(byte[] srcKey, byte[] destKey, byte[] value) {
        return execute(conn -> conn.smove(srcKey, destKey, value));
    }

    @Override
    public Long sMove(String srcKey, String destKey, String value) {
        return execute(conn -> conn.smove(encode(srcKey), encode(destKey), encode(value)));
    }

    @Override
    public Long sCard(byte[] key) {
        return execute(conn -> conn.scard(key));
    }

    @Override
    public Long sCard(String key) {
        return execute(conn -> conn.scard(encode(key)));
    }

    @Override
    public Boolean sIsMember(byte[] key, byte[] value) {
        return execute(conn -> conn.sismember(key, value));
    }

    @Override
    public Boolean sIsMember(String key, String value) {
        return execute(conn -> conn.sismember(encode(key), encode(value)));
    }

    @Override
    public Set<byte[]> sInter(byte[]... keys) {
        return execute(conn -> conn.sinter(keys));
    }

    @Override
    public Set<String> sInter(String... keys) {
        // decode(Set) converts the intersection; as with every Set reply here, the strings come
        // back unordered.
        return execute(conn -> decode(conn.sinter(encodes(keys))));
    }

    @Override
    public Long sInterStore(byte[] destKey, byte[]... keys) {
        return execute(conn -> conn.sinterstore(destKey, keys));
    }

    @Override
    public Long sInterStore(String destKey, String... keys) {
        return execute(conn -> conn.sinterstore(encode(destKey), encodes(keys)));
    }

    @Override
    public Set<byte[]> sUnion(byte[]... keys) {
        return execute(conn -> conn.sunion(keys));
    }

    @Override
    public Set<String> sUnion(String... keys) {
        // Uses decodes(Set), the twin of decode(Set), so the result matches what sInter's decoding
        // would give.
        return execute(conn -> decodes(conn.sunion(encodes(keys))));
    }

    @Override
    public Long sUnionStore(byte[] destKey, byte[]... keys) {
        return execute(conn -> conn.sunionstore(destKey, keys));
    }

    @Override
    public Long sUnionStore(String destKey, String... keys) {
        return execute(conn -> conn.sunionstore(encode(destKey), encodes(keys)));
    }

    @Override
    public Set<byte[]> sDiff(byte[]... keys) {
        return execute(conn -> conn.sdiff(keys));
    }

    @Override
    public Set<String> sDiff(String... keys) {
        return execute(conn -> decodes(conn.sdiff(encodes(keys))));
    }

    @Override
    public Long sDiffStore(byte[] destKey, byte[]... keys) {
        return execute(conn -> conn.sdiffstore(destKey, keys));
    }

    @Override
    public Long sDiffStore(String destKey, String... keys) {
        return execute(conn -> conn.sdiffstore(encode(destKey), encodes(keys)));
    }

    @Override
    public Set<byte[]> sMembers(byte[] key) {
        return execute(conn -> conn.smembers(key));
    }

    @Override
    public Set<String> sMembers(String key) {
        return execute(conn -> decodes(conn.smembers(encode(key))));
    }

    @Override
    public byte[] sRandMember(byte[] key) {
        return execute(conn -> conn.srandmember(key));
    }

    @Override
    public String sRandMember(String key) {
        return execute(conn -> decode(conn.srandmember(encode(key))));
    }

    @Override
    public List<byte[]> sRandMember(byte[] key, int count) {
        return execute(conn -> conn.srandmember(key, count));
    }

    @Override
    public List<String> sRandMember(String key, int count) {
        // decodes(List) keeps both the order and any repeated members.
        return execute(conn -> decodes(conn.srandmember(encode(key), count)));
    }

    @Override
    public Long exists(byte[]... keys) {
        return execute(conn -> conn.exists(keys));
    }

    @Override
    public Long exists(String... keys) {
        return execute(conn -> conn.exists(encodes(keys)));
    }

    @Override
    public Long del(byte[]... keys) {
        return execute(conn -> conn.del(keys));
    }

    @Override
    public Long del(String... keys) {
        return execute(conn -> conn.del(encodes(keys)));
    }

    @Override
    public Long expire(byte[] key, int seconds) {
        return execute(conn -> conn.expire(key, seconds));
    }

    @Override
    public Long expire(String key, int seconds) {
        return execute(conn -> conn.expire(encode(key), seconds));
    }

    @Override
    public Long pExpire(byte[] key, long millis) {
        return execute(conn -> conn.pexpire(key, millis));
    }

    @Override
    public Long pExpire(String key, long millis) {
        return execute(conn -> conn.pexpire(encode(key), millis));
    }

    @Override
    public Long expireAt(byte[] key, long unixTime) {
        return execute(conn -> conn.expireAt(key, unixTime));
    }

    @Override
    public Long expireAt(String key, long unixTime) {
        return execute(conn -> conn.expireAt(encode(key), unixTime));
    }

    @Override
    public Long pExpireAt(byte[] key, long unixTimeInMillis) {
        return execute(conn -> conn.pexpireAt(key, unixTimeInMillis));
    }

    @Override
    public Long pExpireAt(String key, long unixTimeInMillis) {
        return execute(conn -> conn.pexpireAt(encode(key), unixTimeInMillis));
    }

    @Override
    public Long persist(byte[] key) {
        return execute(conn -> conn.persist(key));
    }

    @Override
    public Long persist(String key) {
        return execute(conn -> conn.persist(encode(key)));
    }

    @Override
    public Long ttl(byte[] key) {
        return execute(conn -> conn.ttl(key));
    }

    @Override
    public Long ttl(String key) {
        return execute(conn -> conn.ttl(encode(key)));
    }

    @Override
    public Long pTtl(byte[] key) {
        return execute(conn -> conn.pttl(key));
    }

    @Override
    public Long pTtl(String key) {
        return execute(conn -> conn.pttl(encode(key)));
    }

    @Override
    public Long rPush(byte[] key, byte[]... values) {
        return execute(conn -> conn.rpush(key, values));
    }

    @Override
    public Long rPush(String key, String... values) {
        return execute(conn -> conn.rpush(encode(key), encodes(values)));
    }

    @Override
    public Long lPush(byte[] key, byte[]... values) {
        return execute(conn -> conn.lpush(key, values));
    }

    @Override
    public Long lPush(String key, String... values) {
        return execute(conn -> conn.lpush(encode(key), encodes(values)));
    }

    @Override
    public Long rPushX(byte[] key, byte[] value) {
        return execute(conn -> conn.rpushx(key, value));
    }

    @Override
    public Long rPushX(String key, String value) {
        return execute(conn -> conn.rpushx(encode(key), encode(value)));
    }

    @Override
    public Long lPushX(byte[] key, byte[] value) {
        return execute(conn -> conn.lpushx(key, value));
    }

    @Override
    public Long lPushX(String key, String value) {
        return execute(conn -> conn.lpushx(encode(key), encode(value)));
    }

    @Override
    public Long lLen(byte[] key) {
        return execute(conn -> conn.llen(key));
    }

    @Override
    public Long lLen(String key) {
        return execute(conn -> conn.llen(encode(key)));
    }

    @Override
    public List<byte[]> lRange(byte[] key, long start, long end) {
        return execute(conn -> conn.lrange(key, start, end));
    }

    @Override
    public List<String> lRange(String key, long start, long end) {
        return execute(conn -> decode(conn.lrange(encode(key), start, end)));
    }

    @Override
    public void lTrim(byte[] key, long start, long end) {
        execute(conn -> {
            conn.ltrim(key, start, end);
            return null;
        });
    }

    @Override
    public void lTrim(String key, long start, long end) {
        execute(conn -> {
            conn.ltrim(encode(key), start, end);
            return null;
        });
    }

    @Override
    public byte[] lIndex(byte[] key, long index) {
        return execute(conn -> conn.lindex(key, index));
    }

    @Override
    public String lIndex(String key, long index) {
        return execute(conn -> decode(conn.lindex(encode(key), index)));
    }

    @Override
    public Long lInsert(byte[] key, boolean before, byte[] pivot, byte[] value) {
        return execute(conn -> conn.linsert(key, before ? BinaryClient.LIST_POSITION.BEFORE : BinaryClient.LIST_POSITION.AFTER, pivot, value));
    }

    @Override
    public Long lInsert(String key, boolean before, String pivot, String value) {
        return execute(conn -> conn.linsert(encode(key), before ? BinaryClient.LIST_POSITION.BEFORE : BinaryClient.LIST_POSITION.AFTER, encode(pivot), encode(value)));
    }

    @Override
    public void lSet(byte[] key, long index, byte[] value) {
        execute(conn -> {
            conn.lset(key, index, value);
            return null;
        });
    }

    @Override
    public void lSet(String key, long index, String value) {
        execute(conn -> {
            conn.lset(encode(key), index, encode(value));
            return null;
        });
    }

    @Override
    public Long lRem(byte[] key, long count, byte[] value) {
        return execute(conn -> conn.lrem(key, count, value));
    }

    @Override
    public Long lRem(String key, long count, String value) {
        return execute(conn -> conn.lrem(encode(key), count, encode(value)));
    }

    @Override
    public byte[] lPop(byte[] key) {
        return execute(conn -> conn.lpop(key));
    }

    @Override
    public String lPop(String key) {
        return execute(conn -> decode(conn.lpop(encode(key))));
    }

    @Override
    public byte[] rPop(byte[] key) {
        return execute(conn -> conn.rpop(key));
    }

    @Override
    public String rPop(String key) {
        return execute(conn -> decode(conn.rpop(encode(key))));
    }

    @Override
    public List<byte[]> bLPop(int timeout, byte[]... keys) {
        return execute(conn -> conn.blpop(timeout, keys));
    }

    @Override
    public List<String> bLPop(int timeout, String... keys) {
        // The reply pairs the name of the key that was popped with its value, and decode(List)
        // keeps that order.
        return execute(conn -> decode(conn.blpop(timeout, encodes(keys))));
    }

    @Override
    public List<byte[]> bRPop(int timeout, byte[]... keys) {
        return execute(conn -> conn.brpop(timeout, keys));
    }

    @Override
    public List<String> bRPop(int timeout, String... keys) {
        return execute(conn -> decode(conn.brpop(timeout, encodes(keys))));
    }

    @Override
    public byte[] rPopLPush(byte[] srcKey, byte[] dstKey) {
        return execute(conn -> conn.rpoplpush(srcKey, dstKey));
    }

    @Override
    public String rPopLPush(String srcKey, String dstKey) {
        return execute(conn -> decode(conn.rpoplpush(encode(srcKey), encode(dstKey))));
    }

    @Override
    public byte[] bRPopLPush(int timeout, byte[] srcKey, byte[] dstKey) {
        return execute(conn -> conn.brpoplpush(srcKey, dstKey, timeout));
    }

    @Override
    public String bRPopLPush(int timeout, String srcKey, String dstKey) {
        return execute(conn -> decode(conn.brpoplpush(encode(srcKey), encode(dstKey), timeout)));
    }

    @Override
    public Object eval(byte[] script, int keyCount, byte[]... params) {
        return execute(conn -> conn.eval(script, keyCount, params));
    }

    @Override
    public Object eval(String script, int keyCount, String... params) {
        // The String script overloads pass the script and arguments straight to the matching Jedis
        // methods, not through encode.
        return execute(conn -> conn.eval(script, keyCount, params));
    }

    @Override
    public Object eval(byte[] script, List<byte[]> keys, List<byte[]> args) {
        // Keys and args come as separate lists, so no count is needed.
        return execute(conn -> conn.eval(script, keys, args));
    }

    @Override
    public Object eval(String script, List<String> keys, List<String> args) {
        return execute(conn -> conn.eval(script, keys, args));
    }

    @Override
    public Object eval(byte[] script) {
        return execute(conn -> conn.eval(script));
    }

    @Override
    public Object eval(String script) {
        return execute(conn -> conn.eval(script));
    }

    @Override
    public Object evalsha(byte[] sha1) {
        return execute(conn -> conn.evalsha(sha1));
    }

    @Override
    public Object evalsha(String sha1) {
        return execute(conn -> conn.evalsha(sha1));
    }

    @Override
    public Object evalsha(byte[] sha1, List<byte[]> keys, List<byte[]> args) {
        return execute(conn -> conn.evalsha(sha1, keys, args));
    }

    @Override
    public Object evalsha(String sha1, List<String> keys, List<String> args) {
        return execute(conn -> conn.evalsha(sha1, keys, args));
    }

    @Override
    public Object evalsha(byte[] sha1, int keyCount, byte[]... params) {
        return execute(conn -> conn.evalsha(sha1, keyCount, params));
    }

    @Override
    public Object evalsha(String sha1, int keyCount, String... params) {
        return execute(conn -> conn.evalsha(sha1, keyCount, params));
    }

    @Override
    public void subscribe(MessageListener listener, String... channels) {
        if (listener.getJedis() == null) {
            listener.setJedis(pool.getResource());
        }
        listener.subscribe(channels);
    }

    @Override
    public void asyncSubscribe(MessageListener listener, String... channels) {
        // Runs subscribe on a new, unpooled thread so the caller is not blocked; each call starts
        // one more thread. Exceptions thrown inside subscribe end that thread and do not reach the
        // caller. The connection is taken here on the caller's thread (failing here, not there), so
        // an unsubscribe that follows at once finds the listener's pubsub and cancels it.
        if (listener.getJedis() == null) {
            listener.setJedis(pool.getResource());
        }
        new Thread(() -> subscribe(listener, channels)).start();
    }

    @Override
    public void unsubscribe(MessageListener listener, String... channels) {
        listener.unsubscribe(channels);
    }

    @Override
    public void psubscribe(MessageListener listener, String... patterns) {
        if (listener.getJedis() == null) {
            listener.setJedis(pool.getResource());
        }
        listener.psubscribe(patterns);
    }

    @Override
    public void asyncPsubscribe(MessageListener listener, String... patterns) {
        if (listener.getJedis() == null) {
            listener.setJedis(pool.getResource());
        }
        new Thread(() -> psubscribe(listener, patterns)).start();
    }

    @Override
    public void punsubscribe(MessageListener listener, String... patterns) {
        listener.punsubscribe(patterns);
    }

    /**
     * The Long from Jedis is unboxed on return; a null result would throw NullPointerException
     * during unboxing.
     */
    @Override
    public long publish(String channel, String message) {
        // The channel and message go to Jedis as strings; Redis replies with the number of clients
        // that received the message.
        return execute(conn -> conn.publish(channel, message));
    }

    /**
     * "UTF8" is an accepted alias for the UTF-8 charset; every encode and decode in this class
     * uses this one instance.
     */
    private static final Charset UTF8 = Charset.forName("UTF8");

    /**
     * A null String maps to null, so String overloads can pass null arguments through to Jedis.
     */
    public byte[] encode(String str) {
        return str == null ? null : str.getBytes(UTF8);
    }

    /**
     * Malformed bytes are replaced with the replacement character rather than raising an error,
     * which the String constructor does with a Charset.
     */
    public String decode(byte[] bs) {
        return bs == null ? null : new String(bs, UTF8);
    }

    /**
     * The output has the same length and order as the input, and null elements stay null: ["a",
     * null] gives [UTF-8 bytes of "a", null]. A null array returns null.
     */
    public byte[][] encodes(String... fields) {
        if (fields == null) {
            return null;
        }
        byte[][] bFields = new byte[fields.length][];
        for (int i = 0; i < bFields.length; i++) {
            bFields[i] = fields[i] == null ? null : encode(fields[i]);
        }
        return bFields;
    }

    /**
     * byte[] keys compare by identity, so the result cannot be searched by content. Each source
     * entry still gives exactly one entry, which is all hmset needs.
     */
    public Map<byte[], byte[]> encodeMap(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        Map<byte[], byte[]> m = new HashMap<>(map.size());
        map.forEach((k, v) -> m.put(encode(k), encode(v)));
        return m;
    }

    /**
     * Keeps order, size and null elements, which matters for replies like MGET and HMGET where
     * positions line up with the requested keys.
     */
    public List<String> decodes(List<byte[]> bsRes) {
        if (bsRes == null) {
            return null;
        }
        List<String> list = new ArrayList<>(bsRes.size());
        bsRes.forEach((bs) -> list.add(decode(bs)));
        return list;
    }

    /**
     * Same as decode(Set). Two arrays with equal bytes become equal strings and merge into one
     * entry, and the HashSet does not keep the reply's order.
     */
    public Set<String> decodes(Set<byte[]> bsRes) {
        if (bsRes == null) {
            return null;
        }
        Set<String> set = new HashSet<>(bsRes.size());
        bsRes.forEach((bs) -> set.add(decode(bs)));
        return set;
    }

    /**
     * Behaves exactly like decodes(Set); the overload used only depends on which name a caller
     * picked.
     */
    public Set<String> decode(Set<byte[]> bsRes) {
        if (bsRes == null) {
            return null;
        }
        Set<String> set = new HashSet<>(bsRes.size());
        bsRes.forEach((bs) -> set.add(decode(bs)));
        return set;
    }

    /**
     * Behaves exactly like decodes(List), including keeping null elements.
     */
    public List<String> decode(List<byte[]> bsRes) {
        if (bsRes == null) {
            return null;
        }
        List<String> list = new ArrayList<>(bsRes.size());
        bsRes.forEach((bs) -> list.add(decode(bs)));
        return list;
    }

    /**
     * A null key or value in the reply becomes a null String, which HashMap allows.
     */
    public Map<String, String> decode(Map<byte[], byte[]> map) {
        if (map == null) {
            return null;
        }
        Map<String, String> m = new HashMap<>(map.size());
        map.forEach((k, v) -> m.put(decode(k), decode(v)));
        return m;
    }

    /**
     * Has a single abstract method, so each command lambda above can be passed to execute; being
     * private, only this class can supply one.
     */
    private interface ExecuteCmd<V> {
        V call(Jedis jedis);
    }
}
