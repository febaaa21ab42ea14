/*
 * Starts an embedded Jetty server on localhost that sends each request through
 * GwAstpHttpServletFilter before a servlet that echoes what the application sees. The echo writes
 * the parameters first, then the body, so tests can compare it with what they sent. start returns
 * the running server, letting callers read the bound port and stop it, while main blocks on it.
 */
package com.gw.astp;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * 示例宿主(不属于类库)：内嵌Jetty，在回显servlet前注册GwAstpHttpServletFilter
 * 回显servlet写回应用看到的请求参数与请求体
 */
public class GwAstpExampleServer {

	public static Server start(int port) throws Exception {
		HttpConfiguration config=new HttpConfiguration();
		config.addCustomizer(new ForwardedRequestCustomizer());//代理结束TLS后转发的X-Forwarded-Proto
		Server server=new Server();
		// Bound to localhost only; a port of 0 lets the system pick any free port.
		ServerConnector connector=new ServerConnector(server, new HttpConnectionFactory(config));
		connector.setHost("localhost");
		connector.setPort(port);
		server.addConnector(connector);

		ServletContextHandler context=new ServletContextHandler();
		// Mapped for REQUEST dispatches only, so forwards and includes skip the filter.
		context.addFilter(GwAstpHttpServletFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				StringBuilder sb=new StringBuilder();
				// One name=value line per parameter, with several values joined by commas.
				for(Map.Entry<String, String[]> parameter:request.getParameterMap().entrySet()){
					sb.append(parameter.getKey()).append('=').append(String.join(",", parameter.getValue())).append('\n');
				}
				// Must come before getWriter, or the writer would keep the default encoding.
				response.setCharacterEncoding("UTF-8");
				PrintWriter out=response.getWriter();
				out.write(sb.toString());
				if(!"application/x-www-form-urlencoded".equals(request.getContentType())){//表单的请求体已被读作参数
					// Copies the body as the request's reader decodes it, using the request's
					// charset.
					request.getReader().transferTo(out);
				}
			}
		}), "/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		// Uses the first argument as the port, else 8080; join blocks until the server stops.
		start(args.length>0?Integer.parseInt(args[0]):8080).join();
	}
}
