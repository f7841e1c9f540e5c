// Prints the hello that he is told, then ends himself.
+hello[source(A)] <- .print("Message from ", A, ": hello"); .my_name(Me); .kill_agent(Me).
