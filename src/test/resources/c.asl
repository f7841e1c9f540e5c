// Created by a: kills b and, once b is gone, stops the MAS.
!start.
+!start <- .print("c runs its own program"); .all_names(L); .print("names: ", L); .kill_agent(b); !stop.
+!stop : .all_names(L) & .member(b, L) <- !stop.
+!stop <- .stopMAS.
