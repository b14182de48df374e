/*
 * Declares Redis Lua script calls: eval runs script text, and evalsha runs a script the server
 * already holds, looked up by its SHA1 digest. In the keyCount and numKeys forms, the first that
 * many params are keys and the rest are arguments.
 */
package com.zaldavan.springframework.core.redis.cmd;

import java.util.List;

public interface CssRedisScriptCommands {

	Object eval(byte[] script, int keyCount, byte[]... params);

	Object eval(String script, int keyCount, String... params);

	Object eval(byte[] script, List<byte[]> keys, List<byte[]> args);

	Object eval(String script, List<String> keys, List<String> args);

	Object eval(byte[] script);

	Object eval(String script);

	Object evalsha(byte[] sha1);

	Object evalsha(String sha1);

	Object evalsha(byte[] sha1, List<byte[]> keys, List<byte[]> args);

	Object evalsha(String sha1, List<String> keys, List<String> args);

	Object evalsha(byte[] sha1, int numKeys, byte[]... args);

	Object evalsha(String sha1, int numKeys, String... args);
}
