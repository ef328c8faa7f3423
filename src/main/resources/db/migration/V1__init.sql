CREATE TABLE users (
    id      SERIAL PRIMARY KEY,
    name    VARCHAR(255) NOT NULL,
    balance BIGINT NOT NULL DEFAULT 0,
    weight  DOUBLE PRECISION NOT NULL DEFAULT 0
);

CREATE TABLE allowances (
    id      SERIAL PRIMARY KEY,
    user_id INTEGER NOT NULL REFERENCES users (id),
    name    VARCHAR(255) NOT NULL,
    target  BIGINT NOT NULL,
    balance BIGINT NOT NULL DEFAULT 0,
    weight  DOUBLE PRECISION NOT NULL,
    colour  INTEGER
);

CREATE TABLE history (
    id          SERIAL PRIMARY KEY,
    user_id     INTEGER NOT NULL REFERENCES users (id),
    timestamp   BIGINT NOT NULL,
    amount      BIGINT NOT NULL,
    description TEXT
);

CREATE TABLE tasks (
    id        SERIAL PRIMARY KEY,
    name      VARCHAR(255) NOT NULL,
    reward    BIGINT NOT NULL,
    assigned  INTEGER REFERENCES users (id),
    schedule  VARCHAR(255),
    completed BIGINT
);

INSERT INTO users (name) VALUES ('Testkid'), ('Testkid 2');
