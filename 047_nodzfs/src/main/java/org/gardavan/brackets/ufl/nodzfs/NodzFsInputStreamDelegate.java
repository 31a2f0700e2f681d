/*
 * Wraps an FTP download stream in a cglib subclass of InputStream, so that closing it also
 * finishes the pending FTP command on the shared client. Every call on the proxy reaches
 * intercept: close is handled here, and any other call is forwarded reflectively to the wrapped
 * stream.
 */
package org.gardavan.brackets.ufl.nodzfs;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.net.ftp.FTPClient;

public class NodzFsInputStreamDelegate implements MethodInterceptor
{
	protected FTPClient ftpClient;

	protected InputStream inputStream;

	public static String CLOSE_METHOD = "close";

	public NodzFsInputStreamDelegate(FTPClient ftpClient, InputStream inputStream)
	{
		this.inputStream = inputStream;
		this.ftpClient = ftpClient;
	}

	public Object intercept(Object o, Method method, Object[] objects,
			MethodProxy methodProxy) throws Throwable
	{
		if (method.getName().equals(CLOSE_METHOD))
		{
			try
			{
				inputStream.close();
			} catch (Throwable e)
			{
			}
			ftpClient.completePendingCommand();
			return null;
		}
		try
		{
			return method.invoke(inputStream, objects);
		} catch (InvocationTargetException e)
		{
			// Rethrows the wrapped stream's own exception rather than the reflection wrapper.
			throw e.getCause();
		}
	}

	public InputStream newProxy()
	{
		Enhancer enhancer = new Enhancer();
		enhancer.setSuperclass(InputStream.class);
		enhancer.setCallback(this);
		return (InputStream) enhancer.create();
	}
}
