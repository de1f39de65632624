console.log("game001");
