/*
 * Carries a request's identity (session, user, org and channel ids) plus two string maps that are
 * included when Jackson serializes it to JSON, and a third map that is kept out by @JsonIgnore and
 * transient. loadSession adopts another session's fields by reference, so both objects then share
 * the same map instances. loadData instead merges the other session's system and business entries
 * into this object's own maps, creating them when first needed. The getters hand out the live
 * maps, possibly null, so writes through them change this session directly.
 */
package com.zaldavan.springframework.core.common.session;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.concurrent.ConcurrentHashMap;

/**
     * 该对象在分布式环境中流转，序列化为json后作为http/rpc调用的header传递，因此请谨慎使用。
     * <p>
     * 任何增加的字段，都会造成额外的消耗。
     */
    public class CssSession {

    	/**
    	 * 从http请求header获取session的字段
    	 */
    	public static final String HTTP_HEADER_SESSION = "css-session";
    	
    	// css自定义字段
        private String sessionId;
        private String userId;
        private String orgId;
        private String channelId;
        
        /**
         * 系统类的数据，例如代表ut用户信息的uatoken存放于此；key为字符串，具体使用规则协商
         */
        private ConcurrentHashMap<String, String> systemData = null;
        /**
         * 业务类的数据，例如header请求过来的{ywcjlsh=1234567890, toputMessageId=0987654321, recordLogAllowed=true}
         */
        private ConcurrentHashMap<String, String> bizData = null;
        
        /**
         * 仅在同一个jvm的线程间传递数据，作为可选项，需自行确保多线程操作的安全性。
         *
         * <p>
         * localData标记为transient且不参与json序列化，在进行rpc调用时不会被传递。
         */
        @JsonIgnore
        private transient ConcurrentHashMap<String, Object> localData = null;

        /**
         * Copies references, not contents: after the call this session and the argument share
         * systemData, bizData and localData, so a put through either one is seen by both. A null
         * argument throws NullPointerException.
         */
        public void loadSession(final CssSession session) {
            this.sessionId = session.sessionId;
            this.userId = session.userId;
            this.orgId = session.orgId;
            this.channelId = session.channelId;
            this.systemData = session.systemData;
            this.bizData = session.bizData;
            this.localData = session.localData;
        }
        
        /**
         * 	仅加载系统数据和业务数据<p>
         *	用于在异步场景，引用父线程SessionHolder中的数据
         */
        public void loadData(final CssSession session) {
        	// Only non-empty source maps are merged, so a null or empty source leaves this
        	// session's map as it was, possibly still null. putAll overwrites keys already
        	// present: existing {a=1} merged with {a=2, b=3} becomes {a=2, b=3}. The id fields and
        	// localData are not touched.
        	if (session.systemData != null && session.systemData.size() > 0) {
        		// The target map is created only when there is something to merge, so a session
        		// without data keeps a null map.
        		if (this.systemData == null) {
        			this.systemData = new ConcurrentHashMap<>();
        		}
        		this.systemData.putAll(session.systemData);
        	}
        	if (session.bizData != null && session.bizData.size() > 0) {
        		if (this.bizData == null) {
        			this.bizData = new ConcurrentHashMap<>();
        		}
        		this.bizData.putAll(session.bizData);
        	}
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getOrgId() {
            return orgId;
        }

        public void setOrgId(String orgId) {
            this.orgId = orgId;
        }

        public String getChannelId() {
            return channelId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        /**
         * Returns the live map or null; callers that mutate it change this session's state without
         * going through a setter.
         */
        public ConcurrentHashMap<String, Object> getLocalData() {
            return localData;
        }

        public void setLocalData(ConcurrentHashMap<String, Object> localData) {
            this.localData = localData;
        }


		public ConcurrentHashMap<String, String> getSystemData() {
			return systemData;
		}

		public void setSystemData(ConcurrentHashMap<String, String> systemData) {
			this.systemData = systemData;
		}

		public ConcurrentHashMap<String, String> getBizData() {
			return bizData;
		}

		public void setBizData(ConcurrentHashMap<String, String> bizData) {
			this.bizData = bizData;
		}



        
    }
