/*
 * Declares Redis set commands in byte[] and String forms. They cover adding, removing, popping and
 * moving members, membership and size checks, and random sampling. Intersection, union and
 * difference each have a Store form that writes the result to destKey.
 */
package com.zaldavan.springframework.core.redis.cmd;

import java.util.List;
import java.util.Set;

public interface CssRedisSetCommands {

	Long sAdd(byte[] key, byte[]... member);
	Long sAdd(String key, String... member);

	Long sRem(byte[] key, byte[]... member);
	Long sRem(String key, String... member);

	byte[] sPop(byte[] key);
	String sPop(String key);

	Set<byte[]> sPop(byte[] key, long count);
	Set<String> sPop(String key, long count);

	Long sMove(byte[] srcKey, byte[] destKey, byte[] member);
	Long sMove(String srcKey,String destKey,String member);

	Long sCard(byte[] key);
	Long sCard(String key);

	Boolean sIsMember(byte[] key, byte[] member);
	Boolean sIsMember(String key, String member);

	Set<byte[]> sInter(byte[]... key);
	Set<String> sInter(String... key);

	Long sInterStore(byte[] destKey, byte[]... keys);
	Long sInterStore(String destKey, String... keys);

	Set<byte[]> sUnion(byte[]... key);
	Set<String> sUnion(String... key);

	Long sUnionStore(byte[] destKey, byte[]... keys);
	Long sUnionStore(String destKey, String... keys);

	Set<byte[]> sDiff(byte[]... keys);
	Set<String> sDiff(String... keys);

	Long sDiffStore(byte[] destKey, byte[]... keys);
	Long sDiffStore(String destKey, String... keys);


	Set<byte[]> sMembers(byte[] key);
	Set<String> sMembers(String key);

	byte[] sRandMember(byte[] key);
	String sRandMember(String key);

	/**
	 * Returns a List rather than a Set, so it can hold the repeated members Redis gives for a
	 * negative count; a positive count gives distinct members.
	 */
	List<byte[]> sRandMember(byte[] key, int count);
	List<String> sRandMember(String key, int count);
}
