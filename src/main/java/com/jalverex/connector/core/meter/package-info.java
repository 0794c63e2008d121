@NullMarked
package com.jalverex.connector.core.meter;

import org.jspecify.annotations.NullMarked;
