/*
 * Keeps one CssSession per thread in a ThreadLocal, and can create and store one on first lookup.
 * On a reused thread, the session stays stored until clear() runs, so the next task on that thread
 * sees it.
 */
package com.zaldavan.springframework.core.common.session;

import java.util.UUID;

    public class CssSessionHolder {
    	
        private static final ThreadLocal<CssSession> HOLDER = new ThreadLocal<>();

        public static void clear() {
            HOLDER.remove();
        }

        /**
         * 获取session信息
         *
         * @param createIfNull 当没有session时要不要新建session（使用随机生成的id）
         *
         * @return session信息
         */
        public static CssSession get(final boolean createIfNull) {
            CssSession session = HOLDER.get();
            if (session == null && createIfNull) {
                // A random UUID is 36 characters with four hyphens; stripping them gives a
                // 32-character id.
                session = buildSession(UUID.randomUUID().toString().replaceAll("-", ""));
                HOLDER.set(session);
            }
            return session;
        }

        /**
         * 获取session信息
         *
         * @param createIfNull 当没有session时要不要新建空session
         * @param sessionId    创建session时候使用的id
         *
         * @return session信息
         */
        public static CssSession get(final boolean createIfNull, final String sessionId) {
            CssSession session = HOLDER.get();
            // An existing session wins: sessionId is used only when the thread has none, and it is
            // not applied to a session already stored. With createIfNull false, a missing session
            // returns null.
            if (session == null && createIfNull) {
                session = buildSession(sessionId);
                HOLDER.set(session);
            }
            return session;
        }

        private static CssSession buildSession(final String sessionId) {
            CssSession session = new CssSession();
            session.setSessionId(sessionId);
            return session;
        }
    }
