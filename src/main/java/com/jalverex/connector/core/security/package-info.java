@NullMarked
package com.jalverex.connector.core.security;

import org.jspecify.annotations.NullMarked;
