@NullMarked
package com.jalverex.connector.core.service;

import org.jspecify.annotations.NullMarked;
