/*
 * Replacement for the maker's user context library: the user context stack of the current thread.
 */
package com.norriria.usercontext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UserContextHolder {
    private static final ThreadLocal<List<UserContext>> USER_CONTEXT_STACK = new ThreadLocal<>();

    private UserContextHolder() {
    }

    public static void setUserContext(UserContext userContext) {
        setUserContextStack(Collections.singletonList(userContext));
    }

    /** The last element of the stack is the current user context. */
    public static void setUserContextStack(List<? extends UserContext> userContextStack) {
        USER_CONTEXT_STACK.set(new ArrayList<>(userContextStack));
    }

    /** The current user context, null when none is set. */
    public static UserContext getUserContext() {
        List<UserContext> stack = USER_CONTEXT_STACK.get();
        return stack == null || stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public static void removeUserContext() {
        USER_CONTEXT_STACK.remove();
    }
}
