+all <- .print("b perceives all"); nap.
+only_a <- .print("b perceives only_a").
+changed <- .print("b woke on the change"); .send(a, tell, woke).
