/*
 * Checks that the BLReport logger receives JSON trace records only while KweLogger is activated
 * through its platform MBean, KweLoggerInternals. Before each test a ListAppender is attached and
 * additivity is turned off, so the records are captured in the list instead of going to parent
 * appenders. After each test these changes are undone. traces() keeps the TRACE events and parses
 * each formatted message as a JSON object, whose Action, id, Title and other fields the tests
 * compare. One test runs a rule service; the other opens and closes blocks directly through the
 * bean's operations.
 */
package com.lanvebex.knowledge_impls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import jakarta.json.Json;
import jakarta.json.JsonObject;

class KweLoggerTest extends KweTryTest
{
	/**
	 * Cast to the logback Logger, because adding appenders and setting additivity are logback
	 * operations, not part of the slf4j API.
	 */
	private final Logger _report = (Logger) LoggerFactory.getLogger("BLReport");
	private final ListAppender<ILoggingEvent> _records = new ListAppender<>();

	@BeforeEach
	void open()
	{
		// A logback appender drops events until it is started, so it is started before being
		// attached.
		_records.start();
		_report.addAppender(_records);
		_report.setAdditive(false);
	}

	@AfterEach
	void close()
	{
		_report.detachAppender(_records);
		_report.setAdditive(true);
		// A null level makes BLReport inherit its parent's level again, clearing any level it was
		// given during the test.
		_report.setLevel(null);
	}

	private List<JsonObject> traces()
	{
		// Only TRACE events count; events at other levels on BLReport are ignored.
		return _records.list.stream().filter(e -> e.getLevel() == Level.TRACE)
			.map(e -> Json.createReader(new StringReader(e.getFormattedMessage())).readObject()).toList();
	}

	@Test
	void ruleRunIsReportedOnceActivatedThroughTheBean() throws Exception
	{
		IKweBRServices br = KweInterfacesServices.getBRServices();
		IKweInstance parms = br.generateContext(_ctx, "Alice", "KweLoggerTestOpening", "uid", "Designer", "Standard", "Company");
		assertFalse(KweLogger.isActive());
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName bean = new ObjectName("com.lanvebex.knowledge_impls:type=KweLoggerInternalsMXBean,name=KweLoggerInternals");
		// The bean's Active attribute reports the same state as KweLogger.isActive().
		assertEquals(false, mbs.getAttribute(bean, "Active"));
		br.executeRuleService(_ctx, "KweLoggerTestOpening", parms, parms);
		// While the logger is inactive, the rule service runs but records nothing.
		assertEquals(List.of(), traces());

		// activate takes no arguments, so both the parameter and signature arrays are null.
		mbs.invoke(bean, "activate", null, null);
		assertEquals(true, mbs.getAttribute(bean, "Active"));
		br.executeRuleService(_ctx, "KweLoggerTestOpening", parms, parms);
		List<JsonObject> runs = traces();
		// A run opens a block for the opening and a select inside it, and closes them in reverse
		// order.
		assertEquals(List.of("StartBlock", "StartSelect", "EndSelect", "EndBlock"), runs.stream().map(o -> o.getString("Action")).toList());
		JsonObject start = runs.get(0), end = runs.get(3);
		assertEquals("KweLoggerTestOpening", start.getString("Opening"));
		assertEquals(parms.getType().getName(), start.getString("Type"));
		assertEquals("Running opening (KweLoggerTestOpening/" + parms.getType().getName() + ")", start.getString("Title"));
		assertEquals(Thread.currentThread().getName(), start.getString("thread"));
		// Each opening record is matched to its closing record by id: the block pair shares one id
		// and the select pair another.
		assertEquals(start.getJsonNumber("id"), end.getJsonNumber("id"));
		assertEquals(runs.get(1).getJsonNumber("id"), runs.get(2).getJsonNumber("id"));
		assertEquals(start.getString("session"), end.getString("session"));
	}

	@Test
	void beanOpensAndClosesBlocksAndDeactivates() throws Exception
	{
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName bean = new ObjectName("com.lanvebex.knowledge_impls:type=KweLoggerInternalsMXBean,name=KweLoggerInternals");
		assertFalse(KweLogger.isActive());
		// This block is opened before activation and must leave no record; only outer and inner
		// appear in the list.
		mbs.invoke(bean, "startBloc", new Object[] { "ignored" }, new String[] { String.class.getName() });
		mbs.invoke(bean, "activate", null, null);
		mbs.invoke(bean, "startBloc", new Object[] { "outer" }, new String[] { String.class.getName() });
		mbs.invoke(bean, "startBloc", new Object[] { "inner" }, new String[] { String.class.getName() });
		mbs.invoke(bean, "endBloc", null, null);
		mbs.invoke(bean, "endBloc", null, null);
		mbs.invoke(bean, "deactivate", null, null);
		assertEquals(false, mbs.getAttribute(bean, "Active"));
		assertFalse(KweLogger.isActive());
		// After deactivate, startBloc records nothing more.
		mbs.invoke(bean, "startBloc", new Object[] { "after" }, new String[] { String.class.getName() });

		List<JsonObject> blocks = traces();
		assertEquals(List.of("StartBlock", "StartBlock", "EndBlock", "EndBlock"), blocks.stream().map(o -> o.getString("Action")).toList());
		assertEquals("outer", blocks.get(0).getString("Title"));
		assertEquals("inner", blocks.get(1).getString("Title"));
		// The first EndBlock closes inner, the most recently opened block, and the second closes
		// outer.
		assertEquals(blocks.get(1).getJsonNumber("id"), blocks.get(2).getJsonNumber("id"));
		assertEquals(blocks.get(0).getJsonNumber("id"), blocks.get(3).getJsonNumber("id"));
		// Ids increase as blocks open, so outer's id is smaller than inner's.
		assertTrue(blocks.get(0).getJsonNumber("id").longValue() < blocks.get(1).getJsonNumber("id").longValue());
	}
}
