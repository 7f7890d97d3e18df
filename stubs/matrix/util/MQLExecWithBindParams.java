// Stand-in for the host PLM server's client API: an MQL query with named ${name} parameters, answered as select -> value.
package matrix.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.ServerState;

public class MQLExecWithBindParams {
	private String cmd = "";
	private final Map<String, String> args = new HashMap<>();
	private String[] selects = new String[0];

	public static MQLExecWithBindParams getParams() {
		return new MQLExecWithBindParams();
	}

	public MQLExecWithBindParams setCmd(String cmd) {
		this.cmd = cmd;
		return this;
	}

	/** name1, value1, name2, value2... */
	public MQLExecWithBindParams setArgsMap(String[] nameValuePairs) {
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2)
			args.put(nameValuePairs[i], nameValuePairs[i + 1]);
		return this;
	}

	public MQLExecWithBindParams setSelects(String[] selects) {
		this.selects = selects.clone();
		return this;
	}

	public Map<String, String> exec(Context ctx) throws MatrixException {
		List<String> tokens = new ArrayList<>();
		for (String tok : cmd.trim().split("\\s+")) {
			if (tok.startsWith("${") && tok.endsWith("}")) {
				String value = args.get(tok.substring(2, tok.length() - 1));
				if (value == null)
					throw new MatrixException("Missing value for " + tok);
				tokens.add(value);
			} else
				tokens.add(tok);
		}
		tokens.add("select");
		for (String s : selects)
			tokens.add(s);
		return ServerState.get().selectMap(tokens);
	}
}
