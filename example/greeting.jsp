Hello, ${param.name}!
