+all <- .print("a perceives all").
+only_a <- .print("a perceives only_a"); !act.
+!act <- good; .print("good action succeeded"); bad; .print("bad action succeeded").
-!act <- .print("bad action failed").
+woke[source(b)] <- .create_agent(c, "c.asl").
