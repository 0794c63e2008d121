@NullMarked
package com.jalverex.connector.core.registry;

import org.jspecify.annotations.NullMarked;
