@NullMarked
package com.jalverex.connector.core.bootstrap;

import org.jspecify.annotations.NullMarked;
