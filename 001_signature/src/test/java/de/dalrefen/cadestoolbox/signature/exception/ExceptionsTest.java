package de.dalrefen.cadestoolbox.signature.exception;

import static org.junit.Assert.assertSame;

import java.io.IOException;

import org.bouncycastle.cms.CMSException;
import org.junit.Test;

/**
 * The messages of the exceptions are checked where the worker throws them.
 */
public class ExceptionsTest {

	@Test
	public void wrapperDropsOneLevel() {
		final IOException cause = new IOException("cause");
		assertSame(cause, new CMSWrapperException(new CMSException("wrapper", cause)).getCause());
		assertSame(cause, new CMSWrapperException("message", cause).getCause());
	}
}
