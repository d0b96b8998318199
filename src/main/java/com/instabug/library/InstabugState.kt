/*
 * The states the SDK can be in, from unbuilt to disabled.
 */
package com.instabug.library

enum class InstabugState { NOT_BUILT, BUILDING, ENABLED, DISABLED }
